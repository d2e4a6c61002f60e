/*
 * Shows a modal font picker with three lists for family, style and size. Each list is mirrored in
 * a text field above it, and a preview label below is redrawn in the chosen font. The constructor
 * builds the components and then loads every field and list from the font passed in. A list
 * selection copies its value into its field, checks all three fields, then rebuilds the preview
 * text and font; typing in the size field drives the same refresh. jlblPreviewSetFont stores the
 * result in selectedFont, which getFont returns. Ok sets the static flag blnOk and hides the
 * dialog, while Cancel and the window's close button hide and dispose it.
 */
package com.valmeren.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FormatterFontDialog extends JDialog {
  /**
   * initComponents must run first, because setFontInUse writes into the fields it creates. An
   * exception from either step ends the try block and leaves the dialog in whatever state was
   * reached.
   */
  public FormatterFontDialog(Frame parent, boolean modal, Font curFont) {
    super(parent, modal);
    try {
      initComponents();
      setFontInUse(curFont);
    }
    catch (Exception e) {
    }
  }

  private void initComponents() {
    jpnCenter = new JPanel();
    jpnFontFrames = new JPanel();
    jpnFont = new JPanel();
    jspFontName = new JScrollPane();
    jlstFontName = new JList();
    jtfFontName = new JTextField();
    jpnFontType = new JPanel();
    jspFontStyle = new JScrollPane();
    jlstFontStyle = new JList();
    jtfFontStyle = new JTextField();
    jpnFontSize = new JPanel();
    jspFontSize = new JScrollPane();
    jlstFontSize = new JList();
    jtfFontSize = new JTextField();
    jlblPreview = new JLabel();
    jpnButtons = new JPanel();
    jbtnOk = new JButton();
    jbtnCancel = new JButton();

    setTitle("Available Fonts");
    // The dialog is made modal here, whatever the constructor's modal argument was.
    setModal(true);
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeDialog(evt);
      }
    });

    jpnCenter.setLayout(new BorderLayout());

    jpnCenter.setBorder(new LineBorder(new java.awt.Color(0, 0, 0)));
    // Axis 0 is BoxLayout.X_AXIS, so the name, style and size panels sit side by side.
    jpnFontFrames.setLayout(new BoxLayout(jpnFontFrames, 0));

    jpnFont.setLayout(new BorderLayout());

    // Justification 0 and position 0 are the TitledBorder defaults, and font style 0 is
    // Font.PLAIN.
    jpnFont.setBorder(new TitledBorder(new EmptyBorder(new Insets(1, 1, 1, 1)),
        "Font Name", 0, 0, new Font("Dialog", 0, 12)));
    // Each list's scroll pane gets its own horizontal and vertical CustomScrollBar with a
    // CustomScrollBarUI delegate. Each arrow step moves 10 units.
    CustomScrollBar hsbForFontName = new CustomScrollBar();
    hsbForFontName.setScrollBarUI(new CustomScrollBarUI());
    hsbForFontName.setUnitIncrement(10);
    hsbForFontName.setOrientation(JScrollBar.HORIZONTAL);
    CustomScrollBar vsbForFontName = new CustomScrollBar();
    vsbForFontName.setScrollBarUI(new CustomScrollBarUI());
    vsbForFontName.setUnitIncrement(10);
    vsbForFontName.setOrientation(JScrollBar.VERTICAL);
    jspFontName.setHorizontalScrollBar(hsbForFontName);
    jspFontName.setVerticalScrollBar(vsbForFontName);

    // Lists each family once, in the order getAllFonts first yields it. The Vector contains check
    // drops repeats because it compares the strings by equals.
    Font[] fntAvailableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .getAllFonts();
    Vector vecAvailableFont = new Vector();
    for (int j = 0; j < fntAvailableFonts.length; j++) {
      int indexOfPeriod = fntAvailableFonts[j].getFamily().indexOf(".");
      String strFontName;
      // A family is cut at its first period only when the period is past index 0, so "X.bold"
      // becomes "X" and a name starting with a period is kept whole.
      if (indexOfPeriod > 0) {
        strFontName = fntAvailableFonts[j].getFamily().substring(0, indexOfPeriod);
      }
      else {
        strFontName = fntAvailableFonts[j].getFamily();
      }
      if (!vecAvailableFont.contains(new String(strFontName))) {
        vecAvailableFont.add(new String(strFontName));
      }
    }

    jlstFontName.setListData(vecAvailableFont);
    jlstFontName.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Selecting the first family gives the text field at the next step a value to copy.
    jlstFontName.setSelectedIndex(0);
    jlstFontName.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        jlstFontNameValueChanged(evt);
      }
    });

    jspFontName.setViewportView(jlstFontName);
    jpnFont.add(jspFontName, BorderLayout.CENTER);

    // The name and style fields are disabled, so they change only through list selection. The red
    // disabled-text colour keeps them readable.
    jtfFontName.setForeground(java.awt.Color.red);
    jtfFontName.setDisabledTextColor(java.awt.Color.red);
    jtfFontName.setEnabled(false);
    jtfFontName.setText(jlstFontName.getSelectedValue().toString());
    jpnFont.add(jtfFontName, BorderLayout.NORTH);

    jpnFontFrames.add(jpnFont);

    jpnFontType.setLayout(new BorderLayout());

    jpnFontType.setBorder(new TitledBorder(new EmptyBorder(new Insets(1, 1, 1, 1)),
        "Font Type", 0, 0, new Font("Dialog", 0, 12)));
    CustomScrollBar hsbForFontStyle = new CustomScrollBar();
    hsbForFontStyle.setScrollBarUI(new CustomScrollBarUI());
    hsbForFontStyle.setUnitIncrement(10);
    hsbForFontStyle.setOrientation(JScrollBar.HORIZONTAL);
    CustomScrollBar vsbForFontStyle = new CustomScrollBar();
    vsbForFontStyle.setScrollBarUI(new CustomScrollBarUI());
    vsbForFontStyle.setUnitIncrement(10);
    vsbForFontStyle.setOrientation(JScrollBar.VERTICAL);
    jspFontStyle.setHorizontalScrollBar(hsbForFontStyle);
    jspFontStyle.setVerticalScrollBar(vsbForFontStyle);

    // These four strings are the ones getFontStyle maps to styles, and setFontInUse selects them
    // by exact value.
    jlstFontStyle.setListData(new String[] {"Regular", "Bold", "Italic", "Bold Italic"});
    jlstFontStyle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jlstFontStyle.setSelectedIndex(0);
    jlstFontStyle.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        jlstFontStyleValueChanged(evt);
      }
    });

    jspFontStyle.setViewportView(jlstFontStyle);
    jpnFontType.add(jspFontStyle, BorderLayout.CENTER);

    jtfFontStyle.setForeground(java.awt.Color.red);
    jtfFontStyle.setDisabledTextColor(java.awt.Color.red);
    jtfFontStyle.setEnabled(false);
    jtfFontStyle.setText(jlstFontStyle.getSelectedValue().toString());
    jpnFontType.add(jtfFontStyle, BorderLayout.NORTH);

    jpnFontFrames.add(jpnFontType);

    jpnFontSize.setLayout(new BorderLayout());

    jpnFontSize.setBorder(new TitledBorder(new EmptyBorder(new Insets(1, 1, 1, 1)),
        "Font Size", 0, 0, new Font("Dialog", 0, 12)));
    CustomScrollBar hsbForFontSize = new CustomScrollBar();
    hsbForFontSize.setScrollBarUI(new CustomScrollBarUI());
    hsbForFontSize.setUnitIncrement(10);
    hsbForFontSize.setOrientation(JScrollBar.HORIZONTAL);
    CustomScrollBar vsbForFontSize = new CustomScrollBar();
    vsbForFontSize.setScrollBarUI(new CustomScrollBarUI());
    vsbForFontSize.setUnitIncrement(10);
    vsbForFontSize.setOrientation(JScrollBar.VERTICAL);
    jspFontSize.setHorizontalScrollBar(hsbForFontSize);
    jspFontSize.setVerticalScrollBar(vsbForFontSize);

    // Builds the size strings 2, 4, up to 34, which is 17 entries; index 5 is 2 + 5 * 2 = 12.
    Vector v = new Vector();
    for (int i = 2; i < 35; i += 2) {
      v.add(new String(String.valueOf(i)));
    }

    jlstFontSize.setListData(v);
    jlstFontSize.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jlstFontSize.setSelectedIndex(5); // Coz the Font Size starts from 2, starting with
                                      // 12 so set to 5, the 6th Item.
    jlstFontSize.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        jlstFontSizeValueChanged(evt);
      }
    });

    jspFontSize.setViewportView(jlstFontSize);
    jpnFontSize.add(jspFontSize, BorderLayout.CENTER);

    // Unlike the other two fields, the size field stays enabled so a size can be typed in. Each
    // key release checks the field again and refreshes the preview.
    jtfFontSize.setForeground(java.awt.Color.red);
    jtfFontSize.setText(jlstFontSize.getSelectedValue().toString());
    jtfFontSize.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent evt) {
        jtfFontSizeKeyReleased(evt);
      }
    });

    jpnFontSize.add(jtfFontSize, BorderLayout.NORTH);

    jpnFontFrames.add(jpnFontSize);

    jpnCenter.add(jpnFontFrames, BorderLayout.CENTER);

    jlblPreview.setHorizontalAlignment(SwingConstants.LEFT);

    jlblPreview.setBorder(new TitledBorder(new EmptyBorder(new Insets(1, 1, 1, 1)),
        "Preview", 0, 0, new Font("Dialog", 0, 12)));
    // The preview text joins the three fields, for example "Dialog, Regular, 12".
    jlblPreview.setText(jtfFontName.getText() + ", " + jtfFontStyle.getText() + ", "
        + jtfFontSize.getText());
    // At this point the size field holds the list value "12", so the parseInt inside
    // jlblPreviewSetFont gets a number.
    jlblPreviewSetFont();
    jpnCenter.add(jlblPreview, BorderLayout.SOUTH);

    getContentPane().add(jpnCenter, BorderLayout.CENTER);

    jbtnOk.setFont(new Font("Dialog", 0, 11));
    jbtnOk.setText("Ok");
    jbtnOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jbtnOkActionPerformed(evt);
      }
    });

    jpnButtons.add(jbtnOk);

    jbtnCancel.setFont(new Font("Dialog", 0, 11));
    jbtnCancel.setText("Cancel");
    jbtnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jbtnCancelActionPerformed(evt);
      }
    });

    jpnButtons.add(jbtnCancel);

    getContentPane().add(jpnButtons, BorderLayout.SOUTH);

    pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The fixed 400x300 size replaces the packed size. The location centres the dialog: on a
    // 1920x1080 screen it is placed at (760, 390).
    setSize(new Dimension(400, 300));
    setLocation((screenSize.width - 400) / 2, (screenSize.height - 300) / 2);
  }

  /**
   * Checks the name, style and size fields in that order and shows an error for the first that
   * fails. An empty size field is passed over with no error and no refresh, so the user can clear
   * the field while typing. Text that is not a number makes parseInt throw NumberFormatException,
   * which is caught to show the size error. Typing "1" and then "8" refreshes the preview at size
   * 1 and again at 18.
   */
  private void jtfFontSizeKeyReleased(KeyEvent evt) {
    try {
      if (jtfFontName.getText() == "") {
        JOptionPane.showMessageDialog(this, "Select a valid Font", "Invalid Font Name",
            JOptionPane.ERROR_MESSAGE);
      }
      else if (jtfFontStyle.getText() == "") {
        JOptionPane.showMessageDialog(this, "Select a valid Font Style",
            "Invalid Font Style", JOptionPane.ERROR_MESSAGE);
      }
      else if (jtfFontSize.getText().length() != 0) {
        // Zero or a negative number gets the same size error as non-numeric text.
        if ((Integer.parseInt(jtfFontSize.getText()) <= 0)) {
          JOptionPane.showMessageDialog(this, "Select a valid Font Size",
              "Invalid Font Size", JOptionPane.ERROR_MESSAGE);
        }
        else {
          jlblPreview.setText(jtfFontName.getText() + ", " + jtfFontStyle.getText()
              + ", " + jtfFontSize.getText());
          jlblPreviewSetFont();
        }
      }
    }
    catch (NumberFormatException nfe) {
      JOptionPane.showMessageDialog(this, "Select a valid Font Size", "Invalid Font Size",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Copies the chosen size into its field before checking, so the refresh uses the new size with
   * the current name and style fields.
   */
  private void jlstFontSizeValueChanged(ListSelectionEvent evt) {
    try {
      jtfFontSize.setText(jlstFontSize.getSelectedValue().toString());
      if (jtfFontName.getText() == "") {
        JOptionPane.showMessageDialog(this, "Select a valid Font", "Invalid Font Name",
            JOptionPane.ERROR_MESSAGE);
      }
      else if (jtfFontStyle.getText() == "") {
        JOptionPane.showMessageDialog(this, "Select a valid Font Style",
            "Invalid Font Style", JOptionPane.ERROR_MESSAGE);
      }
      else if ((jtfFontSize.getText() == "")
          || (Integer.parseInt(jtfFontSize.getText()) <= 0)) {
        JOptionPane.showMessageDialog(this, "Select a valid Font Size",
            "Invalid Font Size", JOptionPane.ERROR_MESSAGE);
      }
      else {
        jlblPreview.setText(jtfFontName.getText() + ", " + jtfFontStyle.getText() + ", "
            + jtfFontSize.getText());
        jlblPreviewSetFont();
      }
    }
    catch (NumberFormatException nfe) {
      JOptionPane.showMessageDialog(this, "Select a valid Font Size", "Invalid Font Size",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Copies the chosen style into its field, then runs the same checks and refresh as the size list
   * handler.
   */
  private void jlstFontStyleValueChanged(ListSelectionEvent evt) {
    try {
      jtfFontStyle.setText(jlstFontStyle.getSelectedValue().toString());
      if (jtfFontName.getText() == "") {
        JOptionPane.showMessageDialog(this, "Select a valid Font", "Invalid Font Name",
            JOptionPane.ERROR_MESSAGE);
      }
      else if (jtfFontStyle.getText() == "") {
        JOptionPane.showMessageDialog(this, "Select a valid Font Style",
            "Invalid Font Style", JOptionPane.ERROR_MESSAGE);
      }
      else if ((jtfFontSize.getText() == "")
          || (Integer.parseInt(jtfFontSize.getText()) <= 0)) {
        JOptionPane.showMessageDialog(this, "Select a valid Font Size",
            "Invalid Font Size", JOptionPane.ERROR_MESSAGE);
      }
      else {
        jlblPreview.setText(jtfFontName.getText() + ", " + jtfFontStyle.getText() + ", "
            + jtfFontSize.getText());
        jlblPreviewSetFont();
      }
    }
    catch (NumberFormatException nfe) {
      JOptionPane.showMessageDialog(this, "Select a valid Font Size", "Invalid Font Size",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Ok hides the dialog without disposing it. Because the dialog is modal, show returns to the
   * caller, which can then read getFont. blnOk is static, so its value is shared by every
   * instance.
   */
  private void jbtnOkActionPerformed(ActionEvent evt) {
    blnOk = true;
    setVisible(false);
  }

  /**
   * Copies the chosen family into its field, then checks and refreshes exactly as the other list
   * handlers do.
   */
  private void jlstFontNameValueChanged(ListSelectionEvent evt) {
    try {
      jtfFontName.setText(jlstFontName.getSelectedValue().toString());
      if (jtfFontName.getText() == "") {
        JOptionPane.showMessageDialog(this, "Select a valid Font", "Invalid Font Name",
            JOptionPane.ERROR_MESSAGE);
      }
      else if (jtfFontStyle.getText() == "") {
        JOptionPane.showMessageDialog(this, "Select a valid Font Style",
            "Invalid Font Style", JOptionPane.ERROR_MESSAGE);
      }
      else if ((jtfFontSize.getText() == "")
          || (Integer.parseInt(jtfFontSize.getText()) <= 0)) {
        JOptionPane.showMessageDialog(this, "Select a valid Font Size",
            "Invalid Font Size", JOptionPane.ERROR_MESSAGE);
      }
      else {
        jlblPreview.setText(jtfFontName.getText() + ", " + jtfFontStyle.getText() + ", "
            + jtfFontSize.getText());
        jlblPreviewSetFont();
      }
    }
    catch (NumberFormatException nfe) {
      JOptionPane.showMessageDialog(this, "Select a valid Font Size", "Invalid Font Size",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Cancel leaves blnOk alone. selectedFont still holds the last previewed font.
   */
  private void jbtnCancelActionPerformed(ActionEvent evt) {
    setVisible(false);
    dispose();
  }

  /** Closes the dialog */
  private void closeDialog(WindowEvent evt) {
    setVisible(false);
    dispose();
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    // The dialog is modal, so show blocks until it is hidden.
    new FormatterFontDialog(new JFrame(), true, new Font("Dialog", Font.PLAIN, 11))
        .show();
  }

  private JPanel jpnCenter;
  private JLabel jlblPreview;

  private JScrollPane jspFontName;
  private JList jlstFontName;
  private JTextField jtfFontName;

  private JPanel jpnFontType;
  private JScrollPane jspFontStyle;
  private JList jlstFontStyle;
  private JTextField jtfFontStyle;

  private JPanel jpnFontSize;
  private JScrollPane jspFontSize;
  private JList jlstFontSize;
  private JTextField jtfFontSize;
  private JPanel jpnFontFrames;
  private JPanel jpnFont;
  private JPanel jpnButtons;
  private JButton jbtnOk;
  private JButton jbtnCancel;

  /**
   * Set on every preview refresh, so it follows the preview, not only the Ok button.
   */
  private Font selectedFont;
  static boolean blnOk = false;

  /**
   * Builds the font from the three fields. The size comes from parseInt of the size field, and the
   * style comes from getFontStyle. The handlers call this only after their checks pass. During
   * start-up the size text comes from the size list or from Font.getSize.
   */
  public void jlblPreviewSetFont() {
    selectedFont = new Font(jtfFontName.getText(),
        getFontStyle(jtfFontStyle.getText()), Integer.parseInt(jtfFontSize.getText()));
    jlblPreview.setFont(selectedFont);
  }

  /**
   * Matching ignores case, and any string that matches none of the four falls back to PLAIN. "Bold
   * Italic" gives Font.BOLD + Font.ITALIC, that is 1 + 2 = 3.
   */
  private int getFontStyle(String pstrFontStyle) {
    if (pstrFontStyle.equalsIgnoreCase("Regular")) {
      return Font.PLAIN;
    }
    else if (pstrFontStyle.equalsIgnoreCase("Bold")) {
      return Font.BOLD;
    }
    else if (pstrFontStyle.equalsIgnoreCase("Italic")) {
      return Font.ITALIC;
    }
    else if (pstrFontStyle.equalsIgnoreCase("Bold Italic")) {
      return Font.BOLD + Font.ITALIC;
    }
    else {
      return Font.PLAIN;
    }
  }

  /**
   * Overrides Component.getFont, so every call to the dialog's getFont returns the chosen font.
   * The null check covers calls made before jlblPreviewSetFont has run, which get Dialog plain 11.
   */
  public Font getFont() {
    if (selectedFont == null) {
      selectedFont = new Font("Dialog", Font.PLAIN, 11);
    }
    return selectedFont;
  }

  /**
   * Cuts style words from the face name at their first occurrence past index 0. For example
   * "Dialog.bold" becomes "Dialog". "Arial Bold Italic" finds "Bold" at index 6, so substring(0,
   * 6).trim() gives "Arial".
   */
  private void setFontInUse(Font pfontInUse) {
    String curName = pfontInUse.getFontName();
    if (curName.indexOf("Bold") > 0) {
      curName = curName.substring(0, curName.indexOf("Bold")).trim();
    }
    if (curName.indexOf("Italic") > 0) {
      curName = curName.substring(0, curName.indexOf("Italic")).trim();
    }
    if (curName.indexOf("Bold Italic") > 0) {
      curName = curName.substring(0, curName.indexOf("Bold Italic")).trim();
    }
    if (curName.indexOf(".bold") > 0) {
      curName = curName.substring(0, curName.indexOf(".bold")).trim();
    }
    if (curName.indexOf(".italic") > 0) {
      curName = curName.substring(0, curName.indexOf(".italic")).trim();
    }
    if (curName.indexOf(".bolditalic") > 0) {
      curName = curName.substring(0, curName.indexOf(".bolditalic")).trim();
    }
    // getStyle is compared exactly against 0, 1, 2 and 3. Any other value keeps the "Regular"
    // default.
    int curStyle = pfontInUse.getStyle();
    String strcurStyle = "Regular";
    if (curStyle == Font.PLAIN) {
      strcurStyle = "Regular";
    }
    else if (curStyle == Font.BOLD) {
      strcurStyle = "Bold";
    }
    else if (curStyle == Font.ITALIC) {
      strcurStyle = "Italic";
    }
    else if (curStyle == (Font.BOLD + Font.ITALIC)) {
      strcurStyle = "Bold Italic";
    }

    int curSize = pfontInUse.getSize();

    jtfFontName.setText(curName);
    // When this changes the selection, the list listener fires. It copies the list value back into
    // the field and refreshes the preview using the style and size fields as they stand. The size
    // field still holds the value set in initComponents until it is set below.
    jlstFontName.setSelectedValue(curName, true);

    jtfFontStyle.setText(strcurStyle);
    jlstFontStyle.setSelectedValue(strcurStyle, true);

    // Setting the real size and refreshing again makes the preview match the incoming font,
    // whatever the earlier listener refreshes used.
    jtfFontSize.setText(String.valueOf(curSize));
    jlblPreview.setText(jtfFontName.getText() + ", " + jtfFontStyle.getText() + ", "
        + jtfFontSize.getText());
    jlblPreviewSetFont();
    // The size list is selected last. Its listener, if it fires, copies the list value into the
    // size field.
    jlstFontSize.setSelectedValue(String.valueOf(curSize), true);
  }
}

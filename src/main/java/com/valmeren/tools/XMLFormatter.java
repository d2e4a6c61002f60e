/*
 * A Swing window with one text area that turns the XML typed or pasted into it into indented XML.
 * When Format is pressed, the text is encoded as UTF-8 and loaded into a SAXDocument;
 * NiceDOMWriter then writes it back out and the result replaces the text, while any failure is
 * shown in an error dialog instead. The caret position is saved when the text area loses focus and
 * restored each time the window is activated, because activation installs a new caret. Exit and
 * closing the window both end the whole process.
 */
package com.valmeren.tools;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.dom.NiceDOMWriter;
import com.valmeren.xml.dom.SAXDocument;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

import org.xml.sax.InputSource;

/**
 * A tool that makes an ugly (one-liner) xml into a nice xml
 */
public class XMLFormatter
    extends JFrame
{
    /**
     * Written by jtaTextFocusLost and read by formWindowActivated; it is 0 until the text area
     * first loses focus.
     */
    int caretPosition;
    private JButton jbtnClose;
    private JTextArea jtaText;
    private JButton jbtnFont;
    private JScrollPane jspText;
    private JButton jbtnFormat;
    private JPanel jpnSouth;

    /** Creates new form XMLFormatter */
    public XMLFormatter()
    {
        initComponents();
        jtaText.setCaretPosition(0);
    }

    private void initComponents()
    {
        // Both scroll bars use the custom UI and move 10 pixels per unit step.
        final CustomScrollBar hScrollBar;
        final CustomScrollBar vScrollBar;
        jspText = new JScrollPane();
        jtaText = new JTextArea();
        jpnSouth = new JPanel();
        jbtnFont = new JButton();
        jbtnFormat = new JButton();
        jbtnClose = new JButton();
        setTitle("Cordys XML Formatter");
        setIconImage(Toolkit.getDefaultToolkit().createImage(
                XMLFormatter.class.getResource("xmlformatter.gif")));
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                exitForm(evt);
            }

            public void windowActivated(WindowEvent evt)
            {
                formWindowActivated(evt);
            }
        });

        hScrollBar = new CustomScrollBar();
        hScrollBar.setScrollBarUI(new CustomScrollBarUI());
        hScrollBar.setUnitIncrement(10);
        hScrollBar.setOrientation(Adjustable.HORIZONTAL);
        vScrollBar = new CustomScrollBar();
        vScrollBar.setScrollBarUI(new CustomScrollBarUI());
        vScrollBar.setUnitIncrement(10);
        vScrollBar.setOrientation(Adjustable.VERTICAL);
        jspText.setHorizontalScrollBar(hScrollBar);
        jspText.setVerticalScrollBar(vScrollBar);

        jtaText.setLineWrap(true);
        jtaText.setWrapStyleWord(true);
        jtaText.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                jtaTextFocusLost(evt);
            }
        });

        jspText.setViewportView(jtaText);

        getContentPane().add(jspText, BorderLayout.CENTER);

        jbtnFont.setText("Font");
        jbtnFont.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jbtnFontActionPerformed(evt);
            }
        });

        jpnSouth.add(jbtnFont);

        jbtnFormat.setText("Format");
        jbtnFormat.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jbtnFormatActionPerformed(evt);
            }
        });

        jpnSouth.add(jbtnFormat);

        jbtnClose.setText("Exit");
        jbtnClose.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jbtnCloseActionPerformed(evt);
            }
        });

        jpnSouth.add(jbtnClose);

        getContentPane().add(jpnSouth, BorderLayout.SOUTH);

        // pack() lays out the components, then the fixed 550x450 size overrides the packed size
        // and the window is centred; on a 1920x1080 screen the location is (685, 315).
        pack();
        Dimension screenSize =Toolkit.getDefaultToolkit().getScreenSize();
    setSize(new Dimension(550, 450));
    setLocation((screenSize.width - 550) / 2, (screenSize.height - 450) / 2);
    }

    /**
     * The caret is replaced on every window activation, so the position must be saved here or it
     * would be lost when the user switches windows.
     */
    private void jtaTextFocusLost(FocusEvent evt)
    {
        caretPosition = jtaText.getCaretPosition();
    }

    /**
     * Each activation installs a fresh DefaultCaret that blinks every 400 ms, refreshes the UI and
     * then restores the saved position, so returning to the window shows a blinking caret where
     * the user left it.
     */
    private void formWindowActivated(WindowEvent evt)
    {
        DefaultCaret defaultCaret = new DefaultCaret();
        defaultCaret.setBlinkRate(400);
        jtaText.setCaret(defaultCaret);
        jtaText.updateUI();
        jtaText.setCaretPosition(caretPosition);
        defaultCaret.setSelectionVisible(true);
        defaultCaret.setVisible(true);
    }

    private void jbtnFontActionPerformed(ActionEvent evt)
    {
        // The dialog is modal (second argument true), so show() blocks until it closes, and the
        // choice is read afterwards from the static blnOk flag.
        FormatterFontDialog fntDialog = new FormatterFontDialog(this, true,
                jtaText.getFont());
        fntDialog.show();
        if (FormatterFontDialog.blnOk)
        {
            Font f = fntDialog.getFont();
            jtaText.setFont(f);
            // The flag is static and shared, so it is cleared here; otherwise the next dialog
            // would start out already marked OK.
            FormatterFontDialog.blnOk = false;
            fntDialog.dispose();
        }
    }

    private void jbtnCloseActionPerformed(ActionEvent evt)
    {
        System.exit(0);
    }

    /**
     * setText is the last step, so if parsing or writing throws, the text area keeps its original
     * content and only the exception message is shown.
     */
    private void jbtnFormatActionPerformed(ActionEvent evt)
    {
        try
        {
            byte[] response;
            SAXDocument saxDocument = new SAXDocument();
            // Encoding to UTF-8 and decoding the writer's bytes as UTF-8 lets characters outside
            // ASCII survive the round trip.
            ByteArrayInputStream stream = new ByteArrayInputStream(jtaText.getText()
                    .getBytes("UTF-8"));
            saxDocument.load(new InputSource(stream), true);
            response = new NiceDOMWriter(saxDocument).getBytes();
            jtaText.setText(new String(response, "UTF-8"));
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid XML",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Closing the window ends the process in the same way as the Exit button.
     */
    private void exitForm(WindowEvent evt)
    {
        System.exit(0);
    }

    /**
     * Returns the configured GUI font in plain style, size 11.
     */
    static Font getUnicodeSupportedFont()
    {
        return new Font(EIBProperties.getFontName(), Font.PLAIN, 11);
    }

    /**
     * The look and feel and the font defaults are set before any component exists, because Swing
     * reads UIManager defaults when each component's UI is installed. Any failure is ignored, and
     * the window still opens with the default look.
     */
    public static void main(String[] args)
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIManager.put("TextArea.font", getUnicodeSupportedFont());
            UIManager.put("Label.font", getUnicodeSupportedFont());
            UIManager.put("Button.font", getUnicodeSupportedFont());
            UIManager.put("List.font", getUnicodeSupportedFont());
            UIManager.put("TextField.font", getUnicodeSupportedFont());
            UIManager.put("OptionPane.font", getUnicodeSupportedFont());
        }
        catch (Exception ex)
        {
        }
        new XMLFormatter().show();
    }
}

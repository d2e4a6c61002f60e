/*
 * Shows a small fixed-size dialog that asks for one name. Its outcome is reported through the
 * public flag: true only after OK with a non-blank name, false after Cancel or closing the window.
 * The name field is package-visible, so code in this package can read the entered text once the
 * dialog is closed.
 */
package com.valmeren.tools.admin.cmc.security;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class EditSecurity extends javax.swing.JDialog {
    
    /** Creates new form EditSecurity */
    public EditSecurity(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        
        setResizable(false);
        initComponents();
    }
    
    
    private void initComponents() { //GEN-BEGIN:initComponents
        jLabel1 = new JLabel();
        nameTF = new JTextField();
        okButton = new JButton();
        cancelButton = new JButton();

        // Without a layout manager, the setBounds calls below place each component exactly.
        getContentPane().setLayout(null);

        setTitle("Add Property");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jLabel1.setText("Name");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(30, 20, 90, 16);

        nameTF.setToolTipText("Property Name");
        getContentPane().add(nameTF);
        nameTF.setBounds(30, 40, 250, 20);

        okButton.setText("OK");
        okButton.setToolTipText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        getContentPane().add(okButton);
        okButton.setBounds(90, 80, 60, 26);

        cancelButton.setText("Cancel");
        cancelButton.setToolTipText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        getContentPane().add(cancelButton);
        cancelButton.setBounds(160, 80, 80, 26);

        pack();
        
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // The 300 by 150 size replaces what pack computed.
        setSize(new java.awt.Dimension(300, 150));
        // The corner is offset by half of the screen size minus 250 on each axis, which gives
        // (835, 415) on a 1920x1080 screen.
        setLocation((screenSize.width-250)/2,(screenSize.height-250)/2);
    } //GEN-END:initComponents

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        dispose();
        flag=false;
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        setFlag();
    }//GEN-LAST:event_okButtonActionPerformed

    private void setFlag() {
        // Trimming makes a name of only spaces count as empty.
        if(nameTF.getText().trim().equals(""))
        {
            // frame may be null, in which case JOptionPane uses its default frame as the parent.
            JOptionPane.showMessageDialog(frame,"Name cannot be empty","Information",JOptionPane.INFORMATION_MESSAGE);
            // The dialog stays open so the name can be corrected.
            nameTF.grabFocus();
            flag=false;
        }
        else
        {
       		dispose();
            	flag=true;
        }
    }
    
    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
        setVisible(false);
        dispose();
        // The window-close button gives the same result as Cancel.
        flag=false;
    }//GEN-LAST:event_closeDialog
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton cancelButton;
    JLabel jLabel1;
    
    private JButton okButton;

    JTextField nameTF;

    /**
     * Defaults to false. Only a non-blank name accepted with OK sets it to true.
     */
    public boolean flag;	
    public JFrame frame;
    // End of variables declaration//GEN-END:variables
    
}

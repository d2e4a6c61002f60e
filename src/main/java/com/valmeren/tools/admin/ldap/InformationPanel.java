/*
 * Status side panel for the diagnostics frame. The upper half lists six check names whose colours
 * show progress; InValidEntries sets its label red while scanning and green when nothing is found.
 * The lower half shows read-only description text that checks append through fillTextArea. Every
 * label starts light gray until a check recolours it.
 */
package com.valmeren.tools.admin.ldap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

public class InformationPanel extends JPanel 
{
	private JPanel jPanel1;
	private JPanel jPanel6;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JScrollPane scrollPane;
	private JLabel normalization;
	private JLabel referentialIntegrity;
	private JLabel cyclicReferences;
	private JLabel invalidEntries;
	private JLabel description;
	private JLabel repairschema;
	private JLabel uriScanner;
	private JTextArea jTextArea2;
	
	public InformationPanel()
	{
		initComponents();
	}
	
    private void initComponents() 
    {
        jPanel1 = new JPanel();
        jPanel6 = new JPanel();
        normalization = new JLabel();
        referentialIntegrity = new JLabel();
        cyclicReferences = new JLabel();
        invalidEntries = new JLabel();
        repairschema = new JLabel();
        uriScanner = new JLabel();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        jTextArea2 = new JTextArea();
        description = new JLabel();
        scrollPane = new JScrollPane();
        
        
        // Two rows, so the status area and the description area each get half the height.
        setLayout(new GridLayout(2,0));

        // This panel, jPanel6 and jPanel3 use no layout manager, so each child needs explicit
        // setBounds to appear.
        jPanel1.setLayout(null);

        jPanel6.setLayout(null);
        jPanel6.setBorder(new LineBorder(Color.black));
        jPanel6.setBackground(Color.gray);

        normalization.setText("Normalization");
        normalization.setForeground(Color.lightGray);
        jPanel6.add(normalization);
        // Labels are spaced 30 pixels apart from y=30; the last one, at y=180 with height 17, ends
        // at 197, inside jPanel6's 210-pixel height.
        normalization.setBounds(20, 30, 120, 17);

        referentialIntegrity.setText("Referential Integrity");
        referentialIntegrity.setForeground(Color.lightGray);
        jPanel6.add(referentialIntegrity);
        referentialIntegrity.setBounds(20, 60, 140, 17);

        cyclicReferences.setText("CyclicReferences");
        cyclicReferences.setForeground(Color.lightGray);
        jPanel6.add(cyclicReferences);
        cyclicReferences.setBounds(20, 90, 120, 17);

        invalidEntries.setText("Invalid Entries");
        invalidEntries.setForeground(Color.lightGray);
        jPanel6.add(invalidEntries);
        invalidEntries.setBounds(20, 120, 100, 17);
        
        repairschema.setText("Repair Schema");
        repairschema.setForeground(Color.lightGray);
        jPanel6.add(repairschema);
        repairschema.setBounds(20, 150, 100, 17);

        uriScanner.setText("URI Scanner");
        uriScanner.setForeground(Color.lightGray);
        jPanel6.add(uriScanner);
        uriScanner.setBounds(20, 180, 100, 17);

        jPanel1.add(jPanel6);
        // 160 pixels wide, so a label placed at x=20 fits if it is at most 140 wide, as
        // Referential Integrity is.
        jPanel6.setBounds(8, 20, 160, 210);
	
        add(jPanel1);


        jPanel3.setLayout(null);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jTextArea2.setWrapStyleWord(true);
        jTextArea2.setLineWrap(true);
        jTextArea2.setEditable(false);

        scrollPane.setBorder(new LineBorder(Color.black));
        jTextArea2.setBounds(20, 40, 160, 170);

        scrollPane.setViewportView(jTextArea2);

        jPanel2.add(scrollPane, java.awt.BorderLayout.CENTER);
        // jPanel3 has no layout, so these bounds alone size the description box; the scroll pane
        // then sizes the text area.
        jPanel2.setBounds(8, 20, 160, 190);
       
        jPanel3.add(jPanel2);
	
        
        description.setText("Description");
        description.setForeground(Color.black);
        // Under the BorderLayout the title sits above the scroll pane, and the layout, not
        // setBounds, decides where it goes.
        jPanel2.add(description, java.awt.BorderLayout.NORTH);
        description.setBounds(20, 10, 130, 17);
        
        add(jPanel3);
    }
    
   public void setLabelColor(String labelText,Color color)
   {
   	// A null text or colour is ignored; the name is compared case-insensitively with each key, and
   	// a name matching no key changes nothing.
   	if(labelText != null && color != null)
   	{
   		if(labelText.equalsIgnoreCase("Normalization"))
   			normalization.setForeground(color);
   			
   		if(labelText.equalsIgnoreCase("Referential Integrity"))
   			referentialIntegrity.setForeground(color);
   			
   		if(labelText.equalsIgnoreCase("CyclicReferences"))
   			cyclicReferences.setForeground(color);
   			
   		if(labelText.equalsIgnoreCase("Invalid Entries"))
   			invalidEntries.setForeground(color);
   			
   		if(labelText.equalsIgnoreCase("Schema Repair"))
   			repairschema.setForeground(color);
   			
   		if(labelText.equalsIgnoreCase("URI Scanner"))
   			uriScanner.setForeground(color);
   				
   	}
   	
   } 
   
   public void fillTextArea(String text)
   {
   	// Appends with no separator, so callers add their own newlines, as InValidEntries does after
   	// its heading.
   	jTextArea2.append(text);
   }
}

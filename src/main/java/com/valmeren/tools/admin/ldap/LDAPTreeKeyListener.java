/*
 * On each key release in the tree, echoes the selection to the manager's text area. When a node is
 * selected, it shows that entry's attributes in a new AttributeViewer on the right.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.novell.ldap.LDAPEntry;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

class LDAPTreeKeyListener extends KeyAdapter
{
	LDAPTreeViewer viewer;
   CordysManagementConsole cmc;
  
   public LDAPTreeKeyListener(LDAPTreeViewer viewer,CordysManagementConsole cmc)
   {
   	this.cmc = cmc;
   	this.viewer = viewer;
   }
   public void keyReleased(KeyEvent ke)
   {
	    viewer.manager.setTextForTextArea(viewer.getSelectedItem());
	    JTree tree = (JTree)ke.getSource();
	    DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
	    if(dmt != null)
	    {
		    LDAPNode ln = (LDAPNode) dmt.getUserObject();
		    AttributeViewer attr = new AttributeViewer(viewer,cmc);
		    try{
			    
		    // The viewer goes in before the read, so if reading fails it is already showing when
		    // the error dialog appears.
		    viewer.jSplitPane1.setRightComponent(attr);
		    LDAPEntry tmp=viewer.getConnection().read(ln.getDN());
		    attr.showDetails(tmp);
		    }
		    catch(Exception e)
		    {
			    JOptionPane.showMessageDialog(null,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				
		    }
		    
	    }
   }
}

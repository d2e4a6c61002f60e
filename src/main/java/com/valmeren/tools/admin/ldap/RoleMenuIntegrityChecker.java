/*
 * Checks that a fixed list of role entries exists under the directory search root and reports each
 * problem as a Warning row in the diagnostics table. For each role in the first list, the entry's
 * menu attribute must contain, ignoring case, the menu path at the same index in the default menu
 * list. The roles in the second list are only checked for existence. An Information row marks the
 * end of the check.
 */
package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Vector;

import javax.swing.JTable;

/**
 * This class is to check the Role menu integrity in the tree.
 */
public class RoleMenuIntegrityChecker
{
	private LDAPConnection connection;
	private TableModelForDiagnostics model;
	private String[] strArray;
	private Vector isvRoles = new Vector();
	private JTable table;
	InformationPanel lpanel;

	public RoleMenuIntegrityChecker(LDAPConnection connection, JTable table)
	{
		// Initialize connection, tableModel and table
		this.connection = connection;
		this.table = table;
		// The table's model must be a TableModelForDiagnostics, or this cast fails.
		model = (TableModelForDiagnostics) table.getModel();
	}

	/**
	 * This method checks the integrity of default menu's in the LDAP.
	 */
	public void diagnoseMenus()
	{
		LDAPEntry entry = null;
		boolean isFound = false;

		// Check the integrity of the role menu's
		String[] defaultCompanyLevelMenus = {"cordys/wcp/menu/cordys/wcp/systemAdmin",
											"cordys/wcp/menu/cordys/wcp/organizationalAdmin",
											"cordys/wcp/menu/cordys/wcp/developer",
											"cordys/wcp/menu/cordys/wcp/demo",
											"cordys/wcp/menu/cordys/wcp/meetingcenter"};

		// Check the existence of the role entries
		String[] isvRoles = {"cn=systemAdmin,cn=Software Package Cordys 1.0",
							"cn=organizationalAdmin,cn=Software Package Cordys 1.0",
							"cn=developer,cn=Software Package Cordys 1.0",
							"cn=webexUser,cn=Cordys WCP 1.1"};

		String[] aclRoles = {"cn=anonymous,cn=Cordys WCP 1.1",
							"cn=everyone,cn=Cordys WCP 1.2"};

		// The loop runs over the four role entries, pairing each one with the menu path at the
		// same index. For example, index 0 pairs the systemAdmin role with the systemAdmin menu.
		for (int i = 0; i < isvRoles.length; i++)
		{
			isFound = false;
			entry = null;
			try
			{
				// The full DN is the relative role name followed by the directory search root.
				entry = connection.read(isvRoles[i]+","+LDAPNode.getDirectorySearchRoot());
			}
			catch(LDAPException ex)
			{
				// A missing entry gets its own message naming the DN. Any other directory error is
				// reported with the exception text.
				if(ex.getResultCode() == LDAPException.NO_SUCH_OBJECT)
				 {
					strArray = new String[]{"Warning","Referential Integrity", isvRoles[i]+","+LDAPNode.getDirectorySearchRoot()+" entry is not found in LDAP"};
					model.addRow(strArray);
					table.updateUI();
				 }
				else
				{
					strArray= new String[]{"Warning","Referential Integrity",ex.toString()};
					model.addRow(strArray);
					table.updateUI();
				}
			}
			// After a failed read the entry is still null, so the menu check is skipped for that
			// role.
			if(entry == null)
				continue;
			LDAPAttribute attribute = entry.getAttribute("menu");

			if(attribute != null)
			{
				String[] menuItems = attribute.getStringValueArray();
				for(int j=0; j<menuItems.length; j++)
				{
					if(menuItems[j].equalsIgnoreCase(defaultCompanyLevelMenus[i]))
						isFound = true;
				}
				 if ((!isFound))
				 {
					strArray= new String[]{"Warning","Referential Integrity",defaultCompanyLevelMenus[i]+" menu value is not found in "+entry.getDN()};
					model.addRow(strArray);
					table.updateUI();
				 }
			}
			else
			{
				 strArray= new String[]{"Warning","Referential Integrity",isvRoles[i]+"  menu attribute is not found in LDAP "};
				 model.addRow(strArray);
				 table.updateUI();
			}
		}
		// For these roles only a successful read matters. The entry returned is not inspected.
		for(int i=0; i<aclRoles.length; i++)
		{
			try
			{
				connection.read(aclRoles[i]+","+LDAPNode.getDirectorySearchRoot());
			}
			catch(LDAPException ex)
			{
				if(ex.getResultCode() == LDAPException.NO_SUCH_OBJECT)
				 {
					strArray = new String[]{"Warning","Referential Integrity",aclRoles[i]+","+LDAPNode.getDirectorySearchRoot()+" role\t is not found in LDAP"};
					model.addRow(strArray);
					table.updateUI();
				 }
				 else
				 {
					strArray= new String[]{"Warning","Referential Integrity",ex.toString()};
					model.addRow(strArray);
					table.updateUI();
				}
			}
		}

        // This row is added even when warnings were reported above.
        strArray= new String[]{"Information","Referential Integrity"," Check for Menu Integrity is completed"};
        model.addRow(strArray);
        table.updateUI();

	}

}

/*
 * Walks the user through creating a new LDAP entry: a modal form picks the DN and object class,
 * and a second dialog collects values for that class's required attributes. The entry is then
 * added to the directory through an LDAPViewer. start returns null when either dialog is cancelled
 * or the add fails, and otherwise the new DN with the chosen class.
 */
package com.valmeren.tools.admin.ldap;

import com.valmeren.tools.admin.cmc.CordysManagementConsole;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPDN;
import com.novell.ldap.LDAPEntry;

import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class LDAPWizard {
	private NewEntryForm nef;
	public RequiredAttributes reqatts;
	public CordysManagementConsole cmc;


	public LDAPWizard(CordysManagementConsole cmc) {
		this.cmc = cmc;
	}

	/**
	 * The form's outcome is read from the static NewEntryForm.result, so the modal setVisible must
	 * block until the form closes.
	 */
	public String[] start(LDAPConnection c, String baseDN, Schema s, String ocMain) {
		nef = new NewEntryForm(cmc, true);
		nef.setModal(true);
		nef.initialize(c, baseDN, s, ocMain);
		nef.setVisible(true);
		if(NewEntryForm.result == JOptionPane.CANCEL_OPTION) return null;

		String[] ocs = null;
		LDAPAttributeSet attributes = new LDAPAttributeSet();

		String retObjectClass = nef.getObjectClass();
		String chosenObjectClass = retObjectClass;
		LDAPObjectClass objectClass = s.getObjectClass(retObjectClass);
		// Only the chosen class's own required names are collected, not those of its superiors.
		Enumeration enums = objectClass.getRequiredAttributeNames();
		Vector reqAttributes = new Vector();
		LDAPObjectClass currentClass;
		while(enums.hasMoreElements()) {
			reqAttributes.addElement((String)enums.nextElement());
		}

		//Setting of the ObjectClass Attribute.
		Vector classes = new Vector();
		classes.addElement("top");
		// Example: class a with superior b, whose superior is top, gives {"top", "a", "b"};
		// choosing top itself gives {"top"}. The walk stops only at a superior equal to top,
		// ignoring case.
		while(!retObjectClass.equalsIgnoreCase("top")) {
			classes.addElement(retObjectClass);
			currentClass = s.getObjectClass(retObjectClass);
			retObjectClass = currentClass.getSuperior();
		}
		ocs = new String[classes.size()];
		classes.copyInto(ocs);

		//Adding the ObjectClass Attribute.
		attributes.add(new LDAPAttribute("objectclass", ocs));

		//Getting the attribute name of RDN.
		String rdn = LDAPDN.explodeDN(nef.getDN(), false)[0];

		// Example: DN cn=Ann,ou=x gives first RDN cn=Ann, split at the first '=' into cn and Ann;
		// an RDN without '=' makes indexOf return -1 and substring throw.
		int equalsSignPosition = rdn.indexOf('=');
		String attr = rdn.substring(0, equalsSignPosition);
		String val = rdn.substring(equalsSignPosition + 1);
		attributes.add(new LDAPAttribute(attr, val));

		// A hidden frame serves only as owner and icon holder for the required-attributes dialog.
		JFrame tempEditor = new JFrame();
		tempEditor.setIconImage(Toolkit.getDefaultToolkit().createImage(CordysManagementConsole.class.getResource("CCMU.gif")));

		reqatts = new RequiredAttributes(tempEditor, true, attributes, reqAttributes, cmc);
		reqatts.show();
		if(!reqatts.isSelected) return null;

		attributes = reqatts.getAttributeSet();

		LDAPEntry entry = new LDAPEntry(nef.getDN(), attributes);
		LDAPViewer viewer = new LDAPViewer(c, s);
		viewer.setEntry(entry);
		// setNewEntry calls setEntry again, which clears all tables first, so the list is not
		// duplicated and existingEntry ends false, making save add the entry.
		viewer.setNewEntry(entry);
		viewer.save();
		// The static flag reports the outcome of the add made by this save.
		if(!LDAPViewer.flag) return null;
		// retObjectClass is always "top" here because the superior loop overwrote it, so the class
		// chosen in the form is returned.
		return new String[]{entry.getDN(), chosenObjectClass};
	}

}

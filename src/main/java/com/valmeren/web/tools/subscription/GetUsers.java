/*
 * Builds an XML subscription report in a Document by querying an LDAP directory and returns the
 * handle of its subscriptionreport element. getSubscribedUsers writes a header, treats each
 * groupOfNames under the search root that has a busorganizationalrole child as a software package,
 * groups packages by owner, and counts users per role, package and owner. getReferenceEntries
 * walks role references recursively and appends user cns into three shared Vectors, which
 * getSubscribedUsers resets at the owner, package and role levels; getUniqueArray then
 * deduplicates them.
 */
package com.valmeren.web.tools.subscription;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.version.Version;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class GetUsers {
	private String organization;
	private String root;
	private LDAPDirectory directory;
	/**
	 * Scratch Vector shared by getSubscribedUsers and getSoftwarePackages; the latter overwrites
	 * it only after getSubscribedUsers has finished using it.
	 */
	private Vector temp;
	private Vector uniqueRolesPerSP;
	private Vector totalUsers;
	/**
	 * Filled by getSubscribedUsers and read by getSoftwarePackages, so the latter depends on the
	 * former having run first.
	 */
	private LDAPEntry[] softwarePackages;

	GetUsers(String organization) {
		try {
			this.organization = organization;
			this.directory = new LDAPDirectory();
			this.root = this.directory.getDirectorySearchRoot();
		} catch (DirectoryException de) {
		}
	}

	public int getSubscribedUsers() {

		Document document = new Document();
		int parent = document.createElement("dummy");
		int subscription = document.createElement("subscriptionreport", parent);
		int header=document.createElement("header", subscription);
		try {
			SimpleDateFormat sd=new SimpleDateFormat("MMMM yyyy");
			Date dat=new Date();
			document.createTextElement("month", sd.format(dat), header);
			sd=new SimpleDateFormat("dd MMMM, yyyy");
			document.createTextElement("dateofgeneration", sd.format(dat), header);
			document.createTextElement("organization", organization, header);
			document.createTextElement("build", new Version().getBuild(), header);
			document.createTextElement("version", new Version().getVersion(), header);
			// Counts every organizational unit in the organization's subtree; any exception in
			// this block is swallowed, leaving the header with whatever elements were already
			// added.
			LDAPEntry[] ouEntries=getLDAPEntries(organization, LDAPConnection.SCOPE_SUB, "objectclass=organizationalunit", null, false);
			document.createTextElement("nooforgnizationalunits", new Integer(ouEntries.length).toString(), header);
		} catch (Exception e) {
			
		}
		
		int license = document.createElement("subscribedusers", subscription);
		try {
			temp=new Vector();
			LDAPEntry[] groupNames = this.getLDAPEntries(
					root, LDAPConnection.SCOPE_ONE,
					"objectclass=groupOfNames", null, false);
			 if (groupNames.length > 0) {
					for (int i = 0; i < groupNames.length; i++) {
						LDAPEntry[] entry = this
								.getLDAPEntries(groupNames[i].getDN(),
										LDAPConnection.SCOPE_ONE,
										"objectclass=busorganizationalrole",
										null, false);

						// Only groups with at least one role directly beneath them count as
						// software packages.
						if (entry.length > 0) {
							this.temp.addElement(groupNames[i]);
						}
					}
				}
			softwarePackages = new LDAPEntry[temp.size()];
			temp.copyInto(softwarePackages);  
			
			String[] owners = new String[softwarePackages.length];
			temp = new Vector();
			for (int i = 0; i < owners.length; i++) {
				owners[i] = LDAPUtil.getStringValue(softwarePackages[i], "owner", "");
			}
			// The owners array goes in as the single element of the Vector because getUniqueArray
			// expects a Vector of String arrays.
			temp.addElement(owners);
			owners = this.getUniqueArray(temp);
			for (int i = 0; i < owners.length; i++) {
				int owner= document.createElement("isv", license);
				Node.setAttribute(owner, "owner", owners[i]);
				LDAPEntry[] isvPackages=getSoftwarePackages(owners[i]);
				// Reset per owner, so totalnoofusers counts distinct users across that owner's
				// packages only.
				totalUsers=new Vector();
				for(int j=0;j<isvPackages.length;j++){
					int isv=document.createElement("softwarePackage",owner);
					Node.setAttribute(isv, "cn",LDAPUtil.getStringValue(isvPackages[j],"cn",""));
					uniqueRolesPerSP=new Vector();
					LDAPEntry[] roles=getLDAPEntries(isvPackages[j].getDN(), LDAPConnection.SCOPE_SUB,"objectclass=busorganizationalrole",null, false);
					for(int k=0;k<roles.length;k++){
						// One role name inside one named package is left out of the report
						// entirely.
						if(LDAPUtil.getStringValue(isvPackages[j],"cn","").equals("Cordys WCP 1.2") && LDAPUtil.getStringValue(roles[k], "cn", "").equals("everyone")){
							continue;
						}
						int role=document.createElement("role",isv);
						Node.setAttribute(role, "dn", roles[k].getDN());
						document.createTextElement("description",LDAPUtil.getStringValue(roles[k], "description", ""),role);
						// Reset per top-level role, so uniqueroles ends up as the number of
						// distinct user cns reached from this role, directly or through nested
						// roles.
						subRoles=new Vector();
						visitedRoles=new Vector();
						getReferenceEntries(roles[k]);
						int uniqueValue=0;
						if(subRoles.size()>0){
							uniqueValue=getUniqueArray(subRoles).length;
						}
						
						document.createTextElement("uniqueroles", new Integer(uniqueValue).toString(), role);
					}
					int uniqueValue=0;
					if(uniqueRolesPerSP.size()>0){
						uniqueValue=getUniqueArray(uniqueRolesPerSP).length;
					}
					document.createTextElement("uniqueusersforsoftpackage", new Integer(uniqueValue).toString(), isv);
				}
				int uniqueValue=0;
				if(totalUsers.size()>0){
					uniqueValue=getUniqueArray(totalUsers).length;
				}
				document.createTextElement("totalnoofusers", new Integer(uniqueValue).toString(), owner);

			}

			// On success the subscriptionreport handle is returned; any exception in the body
			// falls through to 0.
			return subscription;
		} catch (Exception ex) {

		}
		return 0;

	}
	LDAPEntry[] getSoftwarePackages(String owner){
		try {
			LDAPEntry[] entries=null;
			temp=new Vector();
			for(int i=0;i<softwarePackages.length;i++){
				if(owner.equals(LDAPUtil.getStringValue(softwarePackages[i], "owner", ""))){
					temp.addElement(softwarePackages[i]);
				}
			}
			entries = new LDAPEntry[this.temp.size()];
			this.temp.copyInto(entries);
			return entries;
		} catch (Exception ex) {
		
		}
		return null;
	}
	
	/**
	 * Flattens the arrays in order and keeps the first occurrence of each string by equals, so
	 * [{a},{b},{a}] yields {a,b}.
	 */
	private String[] getUniqueArray(Vector roleArrays) {
		Vector temp = new Vector(10);
		String[] uniqueValues = null;

		for (int i = 0; i < roleArrays.size(); i++) {
			String[] str = (String[]) (roleArrays.elementAt(i));
			for (int j = 0; j < str.length; j++) {
				if (!temp.contains(str[j])) {
					temp.addElement(str[j]);
				}
			}
		}
		uniqueValues = new String[temp.size()];
		temp.copyInto(uniqueValues);
		return uniqueValues;
	}
	private LDAPEntry[] getLDAPEntries(String dn, int scope, String filter,
			String[] attributeNames, boolean withValues) {
		// A DirectoryException is printed and turns into an empty result, so callers can iterate
		// without a null check.
		Vector temp = new Vector();
		try {
			LDAPEntry[] searchResults = this.directory.search(dn, scope,
					filter, attributeNames, withValues);
			for (int i = 0; i < searchResults.length; i++) {
				temp.addElement(searchResults[i]);
			}
		} catch (DirectoryException de) {
			de.printStackTrace();
		}
		LDAPEntry[] entryArray = new LDAPEntry[temp.size()];
		temp.copyInto(entryArray);
		
		return entryArray;
	}
	/**
	 * One-element arrays of user cns for the current top-level role, in the shape getUniqueArray
	 * expects.
	 */
	Vector subRoles=new Vector();
	/**
	 * DNs of the roles already walked for the current top-level role.
	 */
	private Vector visitedRoles=new Vector();
	/**
	 * Adds the cn of every user that references the role to all three counters; roles that
	 * reference the role are walked recursively, each at most once per top-level role.
	 */
	public void getReferenceEntries(LDAPEntry entry) {
		// The visited check also stops endless recursion when roles reference each other in a
		// cycle.
		if (visitedRoles.contains(entry.getDN())) {
			return;
		}
		visitedRoles.addElement(entry.getDN());
		// Searches the whole organization subtree for entries whose role attribute holds this
		// role's DN.
		LDAPEntry[] entries = this.getLDAPEntries(organization, LDAPConnection.SCOPE_SUB,
				new StringBuffer().append("role=").append(entry.getDN())
						.toString(), null, false);
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				if (LDAPUtil.containsStringValue(entries[i], "objectclass",
						"busorganizationaluser", true)) {
					String cn=LDAPUtil.getStringValue(entries[i], "cn", "");
					subRoles.addElement(new String[] { cn });
					uniqueRolesPerSP.addElement(new String[] { cn });
					totalUsers.addElement(new String[] { cn });
				}
				// roles assigned to roles are followed recursively
				if (LDAPUtil.containsStringValue(entries[i], "objectclass",
						"busorganizationalrole", true)) {
					getReferenceEntries(entries[i]);
				}
			}
		}
	}
}

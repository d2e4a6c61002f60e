package com.valmeren.applicationconnector.ldap;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPCompareAttrNames;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.util.Arrays;

/**
 * Used to get all the workgroups under specified user.
 * @see GetLDAPMethod
 */
public class GetWorkgroupsByUser extends LDAPMethod
{
  private int tupleParent;
  private LDAPEntry entry = null;
  private LDAPEntry workgroupEntry = null;

  String workgroupDN;

  /** Logger for the Cordys LDAP Connector */
  static CordysLogger ldapLogger = CordysLogger.getCordysLogger("Cordys.Integrator.LDAP");

  /**
   * Prepares this method for processing.
   *
   * @return true if method prepared successfully.
   */
  boolean prepare()
  {

    String dn = Node.getDataElement(requestInterface, "user", "");
    String sort = Node.getDataElement(requestInterface, "sort", "");

    if (dn.trim().length() == 0) // If the DN is empty, get the "authenticated user" from the transaction.
    {
      // An empty or whitespace-only user falls back to the organizational user of the request's
      // access control object.
      dn = request.getRequest().getAccessControlObject().getOrganizationalUser();
    }

    tupleParent = document.createElement("dummy");
    try
    {
      String searchRoot = super.directory.getDirectorySearchRoot();      
      // The search is limited to the consortia subtree under the directory root.
      searchRoot = "cn=consortia,"+searchRoot; 
      // get the consortia user entries of this user
      String filter = "(&(objectclass=busconsortiauser)(distinguishedName=" + getEscapedFilter(dn) + "))";
      LDAPEntry [] users = super.directory.search(searchRoot, LDAPConnection.SCOPE_SUB, filter, null, false);            


      // Sorting orders the consortia user entries by cn, which in turn orders the workgroup
      // tuples.
      if (sort.equalsIgnoreCase("ascending")) {
        Arrays.sort(users, new LDAPCompareAttrNames("cn", true));
      } else if (sort.equalsIgnoreCase("descending")) {
        Arrays.sort(users, new LDAPCompareAttrNames("cn", false));
      }
      for (int i = 0; i < users.length; i++) {
        entry = users[i];
        String entryDN = entry.getDN();
        //Split the Consortia what user is a member using the user entry
        String consortiumdn = DN.getDN(entryDN).getParent().getParent().toString();
        int index = consortiumdn.indexOf(",");
        int count = 3; 
        // This takes the characters from index 3 up to the first comma, so cn=c1,cn=consortia,o=r
        // gives c1. The DN must start with a three-character prefix and contain a comma, or
        // substring throws.
        String consortium = consortiumdn.substring(count,index);
        // Split the workgroup what user is a member using the user entry        
        String newFilter = "(&(objectclass=busconsortiauser)(distinguishedName=" + getEscapedFilter(entryDN) + "))";
        // A second search under the consortium finds the entries whose distinguishedName equals
        // the matched entry's DN. Each match adds one workgroup.
        LDAPEntry []  entries = super.directory.search(consortiumdn, LDAPConnection.SCOPE_SUB, newFilter, null, false);                
         
        for(int j = 0;j<entries.length;j++){
          workgroupEntry = entries[j];
          // The workgroup is the entry two levels above each match.
          String workgroupdn = DN.getDN(workgroupEntry.getDN()).getParent().getParent().toString();        
          LDAPEntry workgroup = super.directory.read(workgroupdn);
          // Add workgroup to the results
          int tuple = document.createElement("tuple", tupleParent);
          int old = document.createElement("old", tuple);
          int workgroupNode = document.createElement("workgroup", old);
          EntryToAbstractXMLFormat.appendToChildren(workgroup, workgroupNode);
          document.createTextElement("consortium", consortium, workgroupNode);
        }
      }
      return true;
    }
    catch (DirectoryException le)
    {
      // Only directory exceptions are caught. A missing object returns false with no fault, and
      // every other code gets a fault.
      if (le.getResultCode() != LDAPException.NO_SUCH_OBJECT)
      {
        int detail = response.createSOAPFault("Server.LDAPError", le.toString());
        Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0083", detail);
        Node.getDocument(detail).createTextElement("errordescription", "Unable to find object(s)", detail);
      }
    }
    return false;
  }

  /**
   * This method commits the changes made to document to the repository. Since no
   * actual operation was performed on the repository, there is nothing to commit.
   */
  void commit()
  {
    Node.appendToChildren(Node.getFirstChild(this.tupleParent), 0, this.response.getXMLNode());
    if(ldapLogger.isInfoEnabled())
        ldapLogger.info("Response from LDAP Service is ...\n"
                + Node.writeToString(this.response.getXMLNode(), true));
  }

  protected void finalize()
  {
    Node.delete(this.tupleParent);
  }
}

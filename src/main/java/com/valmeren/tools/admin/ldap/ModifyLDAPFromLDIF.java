/*
 * Applies one LDIF entry, given as a list of StringBuffer lines of the form "name: value", to an
 * existing directory entry. It finds the target by searching one level under the parent of the
 * LDIF DN, and only goes on when the entry's objectclass values match the LDIF's. It then deletes
 * every attribute except cn and objectclass, and writes each LDIF attribute back with REPLACE or
 * ADD. Entries whose objectclasses differ are collected in Non_modified across calls, and
 * calltest() later hands that list to a test instance for display.
 */
package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;

import java.util.ArrayList;
import java.util.Iterator;


/** 
* This class accepts the arrayList of LDIF file entries, and checks whether the objectclass of entries match the LDAP objectclasses. If TRUE then adds corresponding entries else show a list of nonmodified entries.
**/
public class ModifyLDAPFromLDIF{
    /**
     * Scratch state written by getAttributename and getAttributevalue on every call; nothing
     * should rely on these values between calls.
     */
    StringBuffer attr;
    String attributeString;
    int indexOfColon;
    /**
     * DNs of entries skipped because their objectclass values differ; it is never cleared, so it
     * accumulates over every modifyLDAP call on this instance.
     */
    ArrayList Non_modified = new ArrayList(); 
    
   
  
    /**
     * Returns true only when at least one attribute modification succeeded and none failed; a
     * missing entry, a search error or an objectclass mismatch also yields false.
     */
    public boolean modifyLDAP( ArrayList arrList , LDAPConnection connection){
        StringBuffer currentField = null;      
        String attrValue = null;      
        String attrName = null;
        String attrString = null;
        LDAPSearchResults searchResults = null;
        LDAPEntry nextEntry = null; 
        boolean entryModified = false;  
        boolean failed = false;
        boolean objectclass_comparer =true;  
        ArrayList LDIFAttributeList = new ArrayList();
        ArrayList arrayList = arrList;   
        int indexOfComma = 0;
        String dnvalue = null;   
        ArrayList LDIFobjectclassValues = new ArrayList();
        String[] LDAPobjectclassValues = null;
     
       //Collects the objectclass values and all other attribute names except the DN in "LDIFAttributeList"; stops at a DN without a comma.
        for ( int i = 0; i < arrList.size(); i++ ) {
            // Returns null for a line without a colon, or whose colon is its first character.
            String attribName = getAttributename(arrList.get(i));
            if ( attribName.equalsIgnoreCase("dn") ) { 
                dnvalue = getAttributevalue(arrList.get(i));
                indexOfComma=dnvalue.indexOf(',');
                // A DN with no comma, or one starting with a comma, ends the scan, and the search
                // below is skipped, so the method returns false.
                if(indexOfComma <= 0)
                    break;
            }
            if( attribName.equalsIgnoreCase("objectclass")){
                LDIFobjectclassValues.add(getAttributevalue(arrList.get(i)));
            }  
            if(LDIFAttributeList.size() == 0){    //if 1st time add the value only if it is not the DN
                if ( !attribName.equalsIgnoreCase("dn") ) {
                    LDIFAttributeList.add(attribName);
                }
            }else{
                // Names are de-duplicated with case-sensitive equals, so "Mail" and "mail" would
                // both be listed, and each would later pick up the other's values.
                if( !LDIFAttributeList.contains(attribName)){
                    LDIFAttributeList.add(attribName);
                }
            }
        }
 
        if( indexOfComma > 0){  
            // Assumes the first line is the dn line; for "dn:
            // uid=jdoe,ou=people,dc=example,dc=com" the base is "ou=people,dc=example,dc=com" and
            // the filter is "uid=jdoe".
            String searchBase = getSearchbase(arrList.get(0));  //get searchbase
            String filter = getFilter(dnvalue); //get filter string from dn attribute

            try{
                // SCOPE_ONE searches only the immediate children of the base, which is where the
                // DN's own entry lives.
                searchResults = connection.search( searchBase, connection.SCOPE_ONE,  filter, null,  false );

            }catch(LDAPException exc){
                exc.printStackTrace();  
                return entryModified;
            }

            // Only the last returned entry is kept; an exception from next() skips that result and
            // the loop goes on.
            while ( searchResults.hasMore() ) {
                try {
               
                    nextEntry = searchResults.next();

                }
                catch (LDAPException le) {
                
                }
            }  
            if ( nextEntry == null ) {
                return entryModified;
            }
            LDAPAttributeSet attributeSet = nextEntry.getAttributeSet();
            LDAPAttribute objectclass_attribute = attributeSet.getAttribute("objectclass");// Fetch objectclass attribute values for searched LDAP entry.
            LDAPobjectclassValues = objectclass_attribute.getStringValueArray();
            // Counts must be equal and each LDAP value must appear in the LDIF list; the check
            // uses String.equals, so it is case-sensitive.
            if(LDAPobjectclassValues.length == LDIFobjectclassValues.size()){
            for(int copy = 0; copy< LDAPobjectclassValues.length ; copy++)
            {
                objectclass_comparer = LDIFobjectclassValues.contains(LDAPobjectclassValues[copy]);
                if(!objectclass_comparer){
                    Non_modified.add(nextEntry.getDN()); 
                    return entryModified;   
                }
            }   

                // Deletes run one attribute at a time against the server; a failed delete is
                // ignored and that attribute keeps its old values.
                Iterator  allAttributes = attributeSet.iterator(); // get set of the ALL attributes for the searched LDAP entry
                while(allAttributes.hasNext()){
                    LDAPAttribute attribute = (LDAPAttribute)allAttributes.next();
                    String attributeName = attribute.getName().trim();  
                    if (!attributeName.equalsIgnoreCase( "cn" ) && !attributeName.equalsIgnoreCase("objectclass")){  // KEEP cn AND objectclass VALUE.
                      try {
                        connection.modify(nextEntry.getDN() , new LDAPModification(LDAPModification.DELETE, attribute));
                      }catch(LDAPException ex){
                      }
                    }
                }    
           
                LDAPAttribute ldapAttribute = null;
                LDAPAttribute oldAttribute = null;
                int numberOfValues = 0;
                boolean replaceAttributeValues = false;
                boolean Toadd = false;

                for ( int k = 0; k < LDIFAttributeList.size(); k++) { // loop through all the attributes of LDIF entry
                    attrString = (String)LDIFAttributeList.get(k);
               
                    if (!attrString.equalsIgnoreCase("cn") && !attrString.equalsIgnoreCase("objectclass")){ // here also dont touch cn value for entry.
                        
                        // here i want add all values of same Attribute name of a particular entry to arraylist

                        ldapAttribute = attributeSet.getAttribute(attrString);

                        //need to get number of values in attribute
                        if ( ldapAttribute != null ) {
                            // The local attributeSet still holds the values read before the
                            // deletes, so any attribute the entry had takes the REPLACE path. The
                            // clone keeps those old values for the restore in the catch block.
                            oldAttribute = (LDAPAttribute)ldapAttribute.clone();
                            numberOfValues = ldapAttribute.size();
                            // Removes the first value size() times, which empties the local
                            // attribute before the LDIF values are added.
                            for ( int x = 1; x <= numberOfValues ; x++ ) {
                                ldapAttribute.removeValue(ldapAttribute.getStringValue());
                            }
                            replaceAttributeValues = true;

                        }else {
                            ldapAttribute = new LDAPAttribute(attrString);
                            replaceAttributeValues = false;
                        }
                    
                        Toadd = false;        
                        // Every LDIF line with this name (compared ignoring case) is added, so a
                        // multi-valued attribute is sent as one modification.
                        for ( int l = 0; l < arrList.size(); l++) {
                            attrName = getAttributename(arrList.get(l));
                            if (attrString.equalsIgnoreCase(attrName)){
                                attrValue = getAttributevalue(arrList.get(l));  
                                ldapAttribute.addValue(attrValue);  
                                Toadd = true;     
                          
                            }      
                        }  
                        if(Toadd){
                            try  {

                                if ( replaceAttributeValues ) {
                                    connection.modify( nextEntry.getDN(), new LDAPModification( LDAPModification.REPLACE, ldapAttribute ) );
                                }else{
                                    connection.modify( nextEntry.getDN(), new LDAPModification( LDAPModification.ADD, ldapAttribute ) );
                                }
                                // Set on any success, while a single failure still makes the final
                                // result false.
                                entryModified = true;
                            } catch (LDAPException ex) {
                                ex.printStackTrace();
                                failed = true;
                                // the old values were deleted above; they are put back
                                if ( replaceAttributeValues ) {
                                    try {
                                        // Re-adds the values captured before the deletes; if this
                                        // also fails the attribute stays without them.
                                        connection.modify( nextEntry.getDN(), new LDAPModification( LDAPModification.ADD, oldAttribute ) );
                                    } catch (LDAPException le) {
                                    }
                                }
                            }
                        }
                    }
                }
            }else{
                // Reached when the objectclass counts differ, for example three values on the
                // server and two in the LDIF.
                Non_modified.add(nextEntry.getDN());
                return entryModified;
                
            }     
        }
        // For example, with three LDIF attributes where two writes succeed and one fails,
        // entryModified is true and failed is true, so false is returned.
        return entryModified && !failed;
    }   
             
    //Splits the attributename from the ldifList ArrayList
    private String getAttributename(Object attribString){
        String attrName=null;

        // The list elements must be StringBuffers; any other type throws ClassCastException.
        attr=(StringBuffer)attribString;

        attributeString=attr.toString();
  
        // For "mail: a@b" the colon is at index 4, giving the name "mail".
        indexOfColon=attributeString.indexOf(':');
        if(indexOfColon>0){
            attrName=attributeString.substring(0,indexOfColon).trim();
                        
            return attrName;
        }
        return null;
    }//End getAttributename
  
    private String getAttributevalue(Object attribString){   
        attr=(StringBuffer)attribString;
        attributeString = attr.toString();
        String attributeValue = "";

        indexOfColon=attributeString.indexOf(':');

        // A second colon right after the first marks a base64 value; the MIME decoder accepts line
        // breaks inside the encoded text.
        if(attributeString.charAt(indexOfColon)==':'&& attributeString.charAt(indexOfColon+1)==':'){
            //The value after a '::' must always be base64 encoded, or just won't work !
            try{
                attributeValue=attributeString.substring(indexOfColon+2,attributeString.length()).trim();
                java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();     
                byte[] bytes = decoder.decode(attributeValue);     
                // If decoding fails, the trimmed but still encoded text set above is returned
                // instead.
                attributeValue = new String(bytes, "UTF8");  
      
            }catch(Exception ioe){
            }
        }
        else{
            attributeValue=attributeString.substring(indexOfColon+1,attributeString.length()).trim();
        }
        return attributeValue;
    } //End getAttributevalue

   
    private String getSearchbase(Object dnString){
        StringBuffer currentField = (StringBuffer)dnString;
        String dnAttribute = currentField.toString();
        int comma_pos = dnAttribute.indexOf( ',' );
        // Everything after the first comma of the raw line is the parent DN; callers reach here
        // only when the DN contains a comma.
        String searchBase = dnAttribute.substring( comma_pos + 1, dnAttribute.length() ).trim();
        return searchBase;

    }
    private String getFilter(String dnString){
      
        String arg = null;
            
        int index = dnString.indexOf(',');
        // The part before the first comma, the entry's own RDN, serves as the search filter.
        arg = dnString.substring(0,index);

        return arg;
    }
    
    public void calltest(){
      // Does nothing when every entry matched; otherwise the list goes to a test instance with a
      // fixed size and a title.
      if (Non_modified.size() >0){
        test t = new test(Non_modified);
        t.setResizable(false);  
        t.setVisible(true);
        t.setTitle("Nonmodifed Entries:objectclass violation.");
    }
    }
     /**
      * Same display as calltest(), but for a caller-supplied error list with its own title.
      */
     public void calltest(ArrayList errorlist){
      if (errorlist.size() >0){
        test t = new test(errorlist);
        t.setResizable(false);  
        t.setVisible(true);
        t.setTitle("LDIF file errors.");
    }
    }
}

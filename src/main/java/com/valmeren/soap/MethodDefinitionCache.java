/*
 * Caches method definitions read from the LDAP directory, keyed by method name, namespace and an
 * optional soap node DN. On a cache miss, loadCacheValueInternal reads the soap node's method
 * sets, takes the first one whose labeleduri holds the namespace and has the method, and builds a
 * MethodDefinition from the method entry's implementation XML and its package DN. A method,
 * implementation or type that cannot be found becomes a value holding null, while other directory
 * failures become loading failures that getMethodDefinition turns into a null result or a runtime
 * exception. The instance registers with the directory's cache, and every single-DN or full
 * removal there resets this cache.
 */
package com.valmeren.soap;

import com.valmeren.directory.soap.CacheListener;
import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.cache.Cache;
import com.valmeren.util.cache.CacheKey;
import com.valmeren.util.cache.CacheValue;
import com.valmeren.util.cache.exception.CacheLoadingException;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

public class MethodDefinitionCache extends Cache implements CacheListener
{
   

   /**
    * The LDAP directory to read from in load methods
    */
   private LDAPDirectory m_directory;
   /**
    * Default soap node DN, used when a key carries none; if both are null, loading fails.
    */
   private String m_soapNodeDN;
   /**
    * The document on which to create xml structure
    */
   private Document m_document;
   
   static final CordysLogger processorLogger = CordysLogger.getCordysLogger("Cordys.Integrator.SOAPProcessor");

   public MethodDefinitionCache(  long size, Processor processor)
   {
      // Takes the directory, document and soap node from the processor, so that processor must
      // have them ready before this cache is built.
      this( size, processor.getDirectory(), processor.getDocument(), processor.getSOAPNode());
   }

   public MethodDefinitionCache(  long size, LDAPDirectory directory, Document document, String soapNode)
   {
      super( size);
      m_directory = directory;
      m_soapNodeDN = soapNode;
      m_document = document;
      
      // Registering here ties this cache's contents to the directory cache, so stale definitions
      // are dropped when directory entries are removed.
      m_directory.getCache().registerCacheListener( this);
   }

   protected CacheValue loadCacheValueInternal( CacheKey key) throws CacheLoadingException
   {
      // The key must be a MethodDefinitionCacheKey; any other key type fails here with a
      // ClassCastException.
      String methodName = ((MethodDefinitionCacheKey)key).methodName;
      String namespaceName = ((MethodDefinitionCacheKey)key).namespaceName;
      String soapNode= ((MethodDefinitionCacheKey)key).soapNodeName;
      // The key's soap node takes precedence over the default.
      if (soapNode== null)
         soapNode= m_soapNodeDN;
      if (soapNode== null)
      {
         throw new CacheLoadingException("soapNode is undefined");
      }

      LDAPEntry methodSetEntry;
      // Grandparent of the soap node DN; for example, "cn=a,cn=b,o=c" gives "o=c".
      DN organizationDN = DN.getDN(soapNode).getParent().getParent();
      try
      {
          LDAPEntry soapNodeEntry= m_directory.read( soapNode);
          //read all soap node methodsets and look for the namespace name
         String[] methodsets= LDAPUtil.getStringValues( soapNodeEntry, "busmethodsets");
         // Sets are tried in attribute order; a set that matches the namespace but lacks the
         // method does not stop the search.
         for (int i=0; i<methodsets.length; i++)
         {
            try
            {
               methodSetEntry= m_directory.read( methodsets[i]);
               if ( LDAPUtil.containsStringValue( methodSetEntry, "labeleduri", namespaceName, false) == true )
               {
                  //the method set entry is read, read the method and the implementation
                  
                  try
                  {
                  
                     // The method entry is a direct child of the set, so a name such as "a,b" is
                     // read as "cn=a\,b," followed by the set DN.
                     LDAPEntry methodEntry = m_directory.read( "cn="+escapeDNValue(methodName)+","+methodSetEntry.getDN());
                     // The implementation is an XML node handle in m_document, where 0 means the
                     // attribute is absent.
                     int implementation = LDAPUtil.getXMLNode( methodEntry, "busmethodimplementation", m_document);
                     if (implementation == 0) {
                        if (processorLogger.isWarningEnabled())
                          processorLogger.warn("Missing implementation for method "+methodEntry.getDN());
                        return new MethodDefinitionCacheValue(null);
                     }
                     String type= Node.getAttribute( implementation, "type", "");
                     if (type.length()== 0) {
                        if (processorLogger.isWarningEnabled())
                           processorLogger.warn("Missing type specification for method "+methodEntry.getDN());
                        // The node is deleted because no definition will hold it.
                        Node.delete( implementation);
                        return new MethodDefinitionCacheValue(null);
                     }
                     String packageDN= getOrginalPackageDN( DN.getDN(methodEntry.getDN()), methodName, namespaceName, organizationDN);
                     return new MethodDefinitionCacheValue( new MethodDefinition( methodName, methodEntry, methodSetEntry, implementation, type, packageDN));		
                  }
                  catch( DirectoryException de)
                  {
                     // In an LDAP service process, a lost connection ends the process with exit
                     // code -12.
                     if( ( LDAPException.CONNECT_ERROR == de.getResultCode() ) && (Processor.isLDAPService))
                     {	
                    	if (processorLogger.isFatalEnabled())
                    	  processorLogger.fatal("Failed to connect to LDAP Server.Exiting the process.");
                     	 System.exit(-12);
                     }

                     // NO_SUCH_OBJECT only means this set lacks the method, so the loop goes on;
                     // any other error passes through the catch below to the outer one.
                     if( LDAPException.NO_SUCH_OBJECT != de.getResultCode())
                     throw de;
                  }
               }
            }
            catch( DirectoryException directoryException) {
                if ((directoryException.getResultCode() == LDAPException.CONNECT_ERROR) && (Processor.isLDAPService))
                {
                	if (processorLogger.isFatalEnabled())
                    processorLogger.fatal("Failed to connect to LDAP Server.Exiting the process.");
                	System.exit(-1);
                }
                // A method set listed on the soap node but absent from LDAP is logged and skipped.
                if( directoryException.getResultCode() != LDAPException.NO_SUCH_OBJECT )
                	throw directoryException;

                if (processorLogger.isWarningEnabled())
                	processorLogger.warn("Method set "+methodsets[i]+" which is used in soap node "+soapNode+" is not defined in LDAP.");
             }  
         }
         // Reached when no set matches the namespace or none contains the method.
         return new MethodDefinitionCacheValue(null);
      }

      catch( DirectoryException de)
      {
    	  // Every other directory failure, such as an unreadable soap node entry, is logged and
    	  // rethrown as a loading failure, so no empty value is cached for it.
    	  if( ( LDAPException.CONNECT_ERROR == de.getResultCode() ) && (Processor.isLDAPService))
          {	  
        	  System.exit(-1);
          }
          if (processorLogger.isWarningEnabled())
          processorLogger.warn("Could not read method "+methodName+" from LDAP server");
   
        // The cause stays a DirectoryException, which getMethodDefinition maps to a null result.
        throw (CacheLoadingException) new CacheLoadingException("Could not read method "+methodName+" from LDAP server").initCause( de);
      }
   }

   /**
    * Returns the DN of the first groupOfNames entry under the search root that holds a
    * busmethodset with this namespace and a method with this cn. The search runs only for methods
    * below the organization. Otherwise, or if nothing matches or a search fails, the method DN's
    * grandparent is used, so "cn=m,cn=s,cn=p,o=c" gives "cn=p,o=c".
    */
   private String getOrginalPackageDN( DN methodDN, String methodName, String methodNamespace, DN organizationDN)
   {

	  if (organizationDN.isAncestorOf(methodDN))
	  {	
		 String filter = "& (labeleduri="+escapeFilterValue(methodNamespace)+")(objectclass=busmethodset)";
		 String methodFilter = "cn="+escapeFilterValue(methodName);
		 
		 try
		 {
		   LDAPEntry[] codes = m_directory.search(m_directory.getDirectorySearchRoot(), LDAPConnection.SCOPE_SUB, "objectclass=groupOfNames", null, false);
		   for(int i=0; i< codes.length; i++)
		   {
		      LDAPEntry[] methodSets = m_directory.search(codes[i].getDN(), LDAPConnection.SCOPE_SUB, filter, null, false);
		      for(int j=0; j< methodSets.length; j++)
		      {
		        LDAPEntry[] methods = m_directory.search(methodSets[j].getDN(), LDAPConnection.SCOPE_SUB, methodFilter, null, false);
		        if (methods.length > 0)
		        {
		          return codes[i].getDN();
		        }
		      }
		   }
		 }
		 catch( DirectoryException de)
		 {
		   // fall back to the package derived from the method DN
		 }		 
	   }
	  return methodDN.getParent().getParent().toRFCString();
   }

   /**
    * Replaces the LDAP filter special characters with backslash hex escapes, for example "a*b"
    * becomes "a\2ab".
    */
   private static String escapeFilterValue( String value)
   {
      StringBuffer sb = new StringBuffer( value.length());
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         switch (c)
         {
            case '\\': sb.append("\\5c"); break;
            case '*': sb.append("\\2a"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\0': sb.append("\\00"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Backslash-escapes DN special characters, plus a leading '#' or space and a trailing space; "
    * a,b" becomes "\ a\,b".
    */
   private static String escapeDNValue( String value)
   {
      StringBuffer sb = new StringBuffer( value.length());
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         if (",+\"\\<>;=".indexOf(c) >= 0
             || (i == 0 && (c == '#' || c == ' '))
             || (i == value.length() - 1 && c == ' '))
         {
            sb.append('\\');
         }
         sb.append(c);
      }
      return sb.toString();
   }
   /**
    * Values hold no resources, so eviction needs no cleanup.
    */
   protected void cleanCacheValueInternal( CacheKey key, CacheValue value)
   {
   }
   
   /**
    * Uses the cache's default soap node.
    */
   MethodDefinition getMethodDefinition( String methodName, String methodNamespace )
   {
     return getMethodDefinition( methodName, methodNamespace, null);
   }
   /**
    * Get a method definition that contains all information that could be found
    * in ldap. Returns null when the method, its implementation or its type
    * cannot be found, or (without caching it) when ldap cannot be read; other
    * loading failures are rethrown as runtime exceptions.
    */
   public MethodDefinition getMethodDefinition( String methodName, String methodNamespace, String soapNodeDN)
   {
      CacheKey key= new MethodDefinitionCacheKey( methodName, methodNamespace, soapNodeDN);
      MethodDefinitionCacheValue value= null;
      try
      {
         value= (MethodDefinitionCacheValue) get( key);
         return value.methodDefinition;
      }
      catch( CacheLoadingException cle)
      { 
         // A load failure with no cause, such as an undefined soap node, is wrapped in a new
         // runtime exception.
         Throwable t = cle.getCause();
         if ( t == null)
         {
            throw new RuntimeException( "Could not load methodDefinition", cle);
         }
         if (t instanceof DirectoryException)
         {
            return null;
         }
         if (t instanceof RuntimeException)
         {
        	throw (RuntimeException)t;
         }
         // Checked causes are wrapped so the method needs no throws clause.
         RuntimeException rootE= new RuntimeException( t.getMessage());
         throw (RuntimeException)rootE.initCause( t); 
      }
      finally
      {
         // A value is released only when get returned one.
         if( value != null)
         {
            releaseValue( value);
         }
      }
   }
   
   /**
    * Keys are equal when method and namespace names match and the soap node names are both null or
    * equal; a null soap node adds 0 to the hash, which keeps hashCode consistent with equals.
    */
   class MethodDefinitionCacheKey extends CacheKey
   {
      String methodName= null;
      String namespaceName= null;
      String soapNodeName= null;

      MethodDefinitionCacheKey( String methodName, String namespaceName)
      {
          this( methodName, namespaceName, null);
      }

      MethodDefinitionCacheKey( String methodName, String namespaceName, String soapNodeName)
      {
         this.methodName= methodName;
         this.namespaceName= namespaceName;
         this.soapNodeName= soapNodeName;
      }

      public boolean equals( Object otherObject)
      {
         MethodDefinitionCacheKey that= (MethodDefinitionCacheKey)otherObject;
         return this.methodName.equals( that.methodName) && 
                this.namespaceName.equals( that.namespaceName) && 
                ((this.soapNodeName == that.soapNodeName) ||
                 (this.soapNodeName != null && 
                  that.soapNodeName != null &&
                  this.soapNodeName.equals( that.soapNodeName)));
      }
      
      public int hashCode()
      {
         return methodName.hashCode()+ 
                namespaceName.hashCode()+
                (soapNodeName != null ? soapNodeName.hashCode() : 0);
      }

      public String toString()
      {
         // Renders as "{m, ns}", or "{m, ns, node}" when a soap node is set.
         return "{"+methodName+", "+namespaceName+
                (soapNodeName != null ? ", "+soapNodeName : "")+"}";
      }
   }

   /**
    * A null definition records a method that was looked up but not found.
    */
   class MethodDefinitionCacheValue extends CacheValue
   {
      MethodDefinition methodDefinition= null;

      MethodDefinitionCacheValue( MethodDefinition methodDef)
      {
         this.methodDefinition= methodDef;
      }
   }

   public void onRemove(String dn)
   {
      // The removed DN is not checked; any removal resets the whole cache.
      reset();
   }

   public void onRemoveAll()
   {
      reset();
   }

   /**
    * Removals of search results leave this cache unchanged.
    */
   public void onRemoveSearch(String baseDN, int scope, String filter, String[] attributes, boolean bReturnValues)
   {
       
   }
   
}

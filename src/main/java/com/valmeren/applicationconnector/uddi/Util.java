package com.valmeren.applicationconnector.uddi;

import com.valmeren.connector.nom.Connector;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.util.EncryptProfile;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

import org.uddi4j.client.UDDIProxy;
import org.uddi4j.datatype.Name;
import org.uddi4j.util.CategoryBag;
import org.uddi4j.util.FindQualifier;
import org.uddi4j.util.FindQualifiers;
import org.uddi4j.util.IdentifierBag;
import org.uddi4j.util.KeyedReference;
import org.uddi4j.util.TModelBag;

import java.util.Base64;

/**
* Util.java : 
* This is a utility class containing methods which will be 
* used by the UDDIHandlers.
*/
public class Util {
    
    final static String ISV_VERSION = "isv"; //$NON-NLS-1$
    final static String ORGANIZATION_VERSION = "organization"; //$NON-NLS-1$
    // SOAP Location for the XML Store
    final static String XMLSTORE_PROCESSOR_NAMESPACE = "http://schemas.cordys.com/1.0/xmlstore"; //$NON-NLS-1$
    // Storage Location in the XML Store
    final static String UDDI_LOCATION = "/cordys/wcp/UDDI/"; //$NON-NLS-1$
    final static String WSDL_LOCATION = UDDI_LOCATION + "WSDL/"; //$NON-NLS-1$
    final static String CATEGORY_STORE_LOCATION = UDDI_LOCATION + "Categories/"; //$NON-NLS-1$
    final static String IDENTIER_STORE_LOCATION = UDDI_LOCATION + "Identifiers/"; //$NON-NLS-1$
    
    static private UDDIProxyInfo proxyInfo ;
    protected static Connector xmlstoreConnector ;
    protected static Document nomDocument;
    
    static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService"); //$NON-NLS-1$
    
    /**
     * Runs once when the class loads. If this throws, class initialisation fails and every later
     * use of Util fails with it.
     */
    static 
  	{
  	    try {
     		xmlstoreConnector = Connector.getInstance("XMLStoreConnector"); //$NON-NLS-1$
	    	xmlstoreConnector.open();		
     	} catch (Exception e) {
        	throw new IllegalStateException("Could not Open Anonymous Connection to XML Store");   //$NON-NLS-1$
     	}
  	 }
    
    /**
     * Must be called before readWSDL, which loads and creates nodes in this shared document.
     */
    public static void setDocument(Document oDocument)
    {
    	nomDocument = oDocument;
    }

    // Returns the Inquiry URL
    static String getInquiryURL(int request) throws UDDICallException {
        // The value is trimmed, so a whitespace-only URL counts as missing.
        String inquiryURL = Node.getDataWithDefault(Find.firstMatch(request,"?<inquiryurl>"),"").trim(); //$NON-NLS-1$ //$NON-NLS-2$
        if ("".equals(inquiryURL)) { //$NON-NLS-1$
            throw new UDDICallException("Client.Invalid","Missing Inquiry URL"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return inquiryURL;
    }
    
    // Returns the Private CategoryLocation for the custom category
    static String getPrivateCategoryLocation(int request) {
        // Optional: yields "" rather than null when the element is absent.
        return Node.getDataWithDefault(Find.firstMatch(request,"?<privatecategorylocation>"),"").trim(); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    // Returns the Location for the custom identifer
    static String getPrivateIdentifierLocation(int request) {
        return Node.getDataWithDefault(Find.firstMatch(request,"?<privateidentifierlocation>"),"").trim(); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    // Returns the description of the UDDI Registry
    static String getUBRDescription(int request) throws UDDICallException {
        // Required, and trimmed like the inquiry URL.
        String description = Node.getDataWithDefault(Find.firstMatch(request,"?<description>"),"").trim(); //$NON-NLS-1$ //$NON-NLS-2$
        if ("".equals(description)) { //$NON-NLS-1$
            throw new UDDICallException("Client.Invalid","Missing Description for UBR"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return description;
    }

    // Create the CAtegory Bag
    static CategoryBag prepareCategoryBag(int[] categoryName) {
    int categories = categoryName.length;
    // With no keyedreference elements the result is null, not an empty bag. Callers pass that null
    // on as-is.
    if (categories == 0) {
        return null;
    }
    CategoryBag categoryBag = new CategoryBag();
    for (int i = 0; i < categories; i++) {
        KeyedReference keyedRef = new KeyedReference();
        // Each element supplies all three parts through its tmodelkey, keyname and keyvalue
        // attributes.
        keyedRef.setTModelKey(Node.getAttribute(categoryName[i],"tmodelkey")); //$NON-NLS-1$
        keyedRef.setKeyName(Node.getAttribute(categoryName[i],"keyname")); //$NON-NLS-1$
        keyedRef.setKeyValue(Node.getAttribute(categoryName[i],"keyvalue")); //$NON-NLS-1$
        categoryBag.add(keyedRef);
    }
    return categoryBag;
  }
  
  // Create the Identifier Bag
  static IdentifierBag prepareIdentifierBag(int[] identifiers) {
    int identifierSize =identifiers.length;
       // Same rule as categories: no identifiers gives null.
       if (identifierSize == 0) {
        return null;
        }
        IdentifierBag identifierBag = new IdentifierBag();
        for (int i = 0; i < identifierSize; i++) {
            KeyedReference keyedRef = new KeyedReference();
            keyedRef.setTModelKey(Node.getAttribute(identifiers[i],"tmodelkey")); //$NON-NLS-1$
            keyedRef.setKeyName(Node.getAttribute(identifiers[i],"keyname")); //$NON-NLS-1$
            keyedRef.setKeyValue(Node.getAttribute(identifiers[i],"keyvalue")); //$NON-NLS-1$
            identifierBag.add(keyedRef);
        }
        return identifierBag;
 }
 
 // Create the TModel Bag
 static TModelBag prepareTModelBag(int[] tModelKey) {
    int tModelSize = tModelKey.length;
        // No tmodels gives null; otherwise each element's text is taken as one tModel key.
        if (tModelSize == 0) {
            return null;
        }
           TModelBag tModelBag = new TModelBag();
           Vector tModelKeyVector = new Vector<String>();
           for (int i = 0; i < tModelSize; i++) {
           tModelKeyVector.add(Node.getData(tModelKey[i]));
           }
           tModelBag.setTModelKeyStrings(tModelKeyVector);
           return tModelBag;
   }
   
   // Create a name Vector as required by the UDDIProxy
   static Vector getNameVector(int[] serviceName){
       Vector names  = null;
       // Returns null, not an empty vector, when there are no business names.
       if (serviceName.length > 0){
           names = new Vector<Name>();
              for(int i=0; i<serviceName.length;i++){
                  names.add(new Name(Node.getData(serviceName[i])));        		 	
            }
            return names;
    }
    return names ;
   }
   
   // Get the require qualifiers
   static FindQualifiers getFindQualifiers(int[] qualifiers)
   {
     // Always returns an object, with an empty qualifier vector when the request lists no
     // qualifiers.
     FindQualifiers findQualifiers = new FindQualifiers();
     if (qualifiers != null){
         Vector qualifier = new Vector<FindQualifier>();
         for (int i=0;i< qualifiers.length;i++){
             qualifier.add(new FindQualifier(Node.getData(qualifiers[i])));
         }
         findQualifiers.setFindQualifierVector(qualifier);
         return findQualifiers;
     }
    return findQualifiers; 
   }

  
   /**
    * Fetches an XML Store folder listing with details. On success the caller owns the returned
    * response and must delete its root. On a SOAP fault the response is deleted here before
    * throwing.
    */
   static int getList(String key) throws UDDICallException{
  
      int getMethodNode=0,xmlMethodResponse=0;
      
      try {
         getMethodNode = xmlstoreConnector.createSOAPMethod(XMLSTORE_PROCESSOR_NAMESPACE,"GetCollection"); //$NON-NLS-1$
      } catch(DirectoryException e){
         throw new UDDICallException("Server.Internal",e.getMessage()); //$NON-NLS-1$
      }
      int folderNode = Node.createTextElement("folder",key,getMethodNode); //$NON-NLS-1$
      Node.setAttribute(folderNode, "detail", "true"); //$NON-NLS-1$ //$NON-NLS-2$
      try
      {
          xmlMethodResponse = xmlstoreConnector.sendAndWait(Node.getRoot(getMethodNode));
      }
      catch (Exception e) 
      {
          throw new UDDICallException("Server.Internal",e.getMessage()); //$NON-NLS-1$
      } finally {
          // The request tree is freed whether or not sendAndWait succeeded.
          Node.delete(Node.getRoot(getMethodNode));
      }
      // A fault is reported as a response, not an exception, so it must be checked explicitly.
      int soapFault = Find.firstMatch(xmlMethodResponse, "?<"+"SOAP:Fault>"); //$NON-NLS-1$ //$NON-NLS-2$
      if(soapFault!=0){
          if (uddiLogger.isErrorEnabled())
              uddiLogger.error(Node.writeToString(xmlMethodResponse,true));
          Node.delete(Node.getRoot(xmlMethodResponse));
          throw new UDDICallException("Server.Exception","can not get collection for "+key); //$NON-NLS-1$ //$NON-NLS-2$
      }
  return xmlMethodResponse;
  }
	
  /**
   * Reads one XML Store object. level goes into the version attribute, with values such as
   * ISV_VERSION or ORGANIZATION_VERSION. Ownership of the response follows the same rules as
   * getList.
   */
  static int getData(String key, String level)throws UDDICallException{
  
      int getMethodNode = 0,xmlMethodResponse = 0;
   
      try {
          getMethodNode = xmlstoreConnector.createSOAPMethod(XMLSTORE_PROCESSOR_NAMESPACE,"GetXMLObject"); //$NON-NLS-1$
      } catch(DirectoryException e){
          throw new UDDICallException("Server.Internal",e.getMessage()); //$NON-NLS-1$
      }
      int keyNode = Node.createTextElement("key",key,getMethodNode); //$NON-NLS-1$
      Node.setAttribute(keyNode, "version", level); //$NON-NLS-1$
  
      try
      {
          xmlMethodResponse = xmlstoreConnector.sendAndWait(Node.getRoot(getMethodNode));
      }
      catch (Exception e) 
      {
          if (uddiLogger.isErrorEnabled()){
             uddiLogger.error("Fail to read the file "+ key,e); //$NON-NLS-1$
          }
       // Throw a specific exception
          throw new UDDICallException("Server.Internal", e.getMessage()); //$NON-NLS-1$
      } finally {
          Node.delete(Node.getRoot(getMethodNode));
      }
  
      int soapFault = Find.firstMatch(xmlMethodResponse, "?<SOAP:Fault>"); //$NON-NLS-1$
    
      if(soapFault!=0){    
          Node.delete(Node.getRoot(xmlMethodResponse));
          if (uddiLogger.isErrorEnabled()){
             uddiLogger.error("Fail to read the file "+ key);  //$NON-NLS-1$
          }
          // Throw a specific exception
          throw new UDDICallException("Server.Exception","Fail to read the file "+ key); //$NON-NLS-1$ //$NON-NLS-2$
       }
       return xmlMethodResponse;
  }

 // Return the Proxy information for an Inquiry URL.
    // This method inTurn calls the getProxyInfo method of the UDDIProxyFactory class.
    static UDDIProxyInfo getProxyInfo(String inquiryURL) throws UDDICallException {
        return UDDIProxyFactory.getProxyInfo(inquiryURL);
    }    
       
    /**
     * Only the proxy is returned; the locations and description in the info are dropped.
     */
    static UDDIProxy getProxy(String inquiryURL) throws UDDICallException{
        UDDIProxyInfo proxyInfo= getProxyInfo(inquiryURL);
        return proxyInfo.proxyObject;
     }
     
     static Document getNomDocument()
     {
     	return nomDocument;
     	}   
	 /**
 		* Encodes the string scource
 		* 
 		* @param source the string to be encoded
 		* @return BASE64 encoded string
*/
 public static String encode(String source)
 {
  // Create a new BASE64 Encoder instance
  Base64.Encoder enc   = Base64.getEncoder();
  
  // return the encoded string
  return enc.encodeToString(source.getBytes());
 }

	
 /**
 * This function takes the source string and returns the file name
 * to be used for the XML storage.
 * 		 
 * @param url the source URL
 */
 public static String getXmlStoreFileName(String url)
 {
  // Splits on "/", skipping empty tokens, turns ':' into spaces, trims each part and joins the
  // parts with the platform file separator. For example, "s:/p:q/r" gives "s/p q/r" on Unix. Input
  // made only of slashes gives "".
  String  token;
  StringTokenizer	tokenizer = new StringTokenizer ( url , "/"); //$NON-NLS-1$
  StringBuffer  fileName = new StringBuffer( "");

  while(( tokenizer.hasMoreElements( ) == true))
  {
  	token =  tokenizer.nextToken ( ) ;
    token =  token.replace(':',' ');
    
  	// No separator is added after the last token.
  	if (tokenizer.hasMoreElements()) {
        fileName.append(token.trim()+System.getProperty("file.separator"));
    }		
    else {
  	    fileName.append(token.trim());
    }		
  }
  return fileName.toString();
 }
	
 /**
 * Reads the file from the given URL and converts
 * to the XML NOM
 *
* @param urlText the URL from where the file needs to be read
 * @param bisAnonymous Whether to skip 401 Authentication
 * @param sUserId The user id to be used for 401 Authentication
 * @param encryptedPassword The password in encrypted form to be used for 401 Authentication
 */
   public static int readWSDL(String urlText,boolean bisAnonymous,String sUserId,String encryptedPassword) throws UDDICallException
   {
      StringBuffer  wsdlContent = new StringBuffer("");
      BufferedReader  data;
  
       try
       {
          URL url=new URL(urlText);
          String protocol = url.getProtocol();
          // Only http and https are accepted. Any other scheme is reported as a malformed URL and
          // becomes Client.Invalid.
          if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) //$NON-NLS-1$ //$NON-NLS-2$
          {
             throw new MalformedURLException("Unsupported protocol: " + protocol); //$NON-NLS-1$
          }
          URLConnection connection = url.openConnection();
          // Basic authentication is sent only when the call is not anonymous and a user id is
          // given. The password is decrypted with the user id, and the header carries the Base64
          // of "user:password", so "a:b" would be sent as "YTpi".
          if(!bisAnonymous && sUserId!=null)
          {
             EncryptProfile oEncryptProfile = new EncryptProfile();
             String password=oEncryptProfile.decryptMessage(encryptedPassword,sUserId);
             connection.setRequestProperty("Authorization","Basic "+ encode(sUserId+":"+password));
          }
          
          connection.connect();
          if(uddiLogger.isDebugEnabled())
             uddiLogger.debug("Reading the content from "+urlText); //$NON-NLS-1$
          // Uses the platform default charset, and every line ends in "\n" whatever the source
          // used.
          data = new BufferedReader(new InputStreamReader(connection.getInputStream()));
  
          String s = null;
          while((s = data.readLine())!= null)
          {
             wsdlContent.append(s+"\n");
          }
          
          data.close();
 
          // Parse the content of the file
          int wsdlNode = nomDocument.load(wsdlContent.toString().getBytes());
          int wsdlTagNode = nomDocument.createElement("wsdldefinition");
          Node.appendToChildren(wsdlNode, wsdlTagNode);
          // The caller receives the wsdldefinition element, not the loaded WSDL root.
          return wsdlTagNode;
 
      }catch(java.net.MalformedURLException e)
       {
          // The third argument becomes the fault detail that UDDITransaction writes into the
          // exception element.
          throw new UDDICallException("Client.Invalid", "Invalid URL", e.getMessage()); //$NON-NLS-1$
      }catch(java.io.IOException e)
      {
          if(uddiLogger.isErrorEnabled())
          {
            uddiLogger.error("IOException thrown ::"+e.toString(), e); //$NON-NLS-1$
          }
          throw new UDDICallException("Server.Exception", "Unable to read the content from URL", e.getMessage()); //$NON-NLS-1$
      }catch(XMLException e)
      {
          if(uddiLogger.isErrorEnabled())
          {
            uddiLogger.error("XMLException thrown ::"+e.toString(), e); //$NON-NLS-1$
          }
          throw new UDDICallException("Client.Invalid", "WSDL is not well formed", e.getMessage()); //$NON-NLS-1$
      }catch(Exception e)
      {
          // Remaining failures, such as password decryption errors, map to Server.Internal.
          throw new UDDICallException("Server.Internal", e.getMessage(), e.toString()); //$NON-NLS-1$
      }
  
   }
}

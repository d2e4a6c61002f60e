/*
 * Builds and caches one UDDIProxy per configured UBR, keyed by inquiry URL, along with per-URL
 * maps from tModelKey to category or identifier scheme name. createProxies reads the isv and
 * organization UDDI configurations, and generateProxies fills proxyCache with UDDIProxyInfo
 * objects. fillUUIDDettails then rebuilds both name maps for every cached URL from the common and
 * private stores. All state is static, so createProxies must run before any lookup:
 * getCategorySchemes and getIdentifierSchemes throw for URLs not yet filled. add registers one
 * more proxy and refills every map.
 */
package com.valmeren.applicationconnector.uddi;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.uddi4j.client.UDDIProxy;

/**
 * This class is responsible for creating and cacheing UDDIProxy's
 * based on the configured ubr data.
 */
final class UDDIProxyFactory {
   
  /**
   * This shared cache is used to maintain the ubr nodes 
   * for their future uses.
   */
  private static Hashtable proxyCache = new Hashtable();
  /**
   * Inquiry URL to a Hashtable of tModelKey to category scheme name.
   */
  private static Hashtable categoryUUIDInformation = new Hashtable();
  /**
   * Inquiry URL to a Hashtable of tModelKey to identifier scheme name.
   */
  private static Hashtable identifiersUUIDInformation = new Hashtable();
  static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");
  
  static void createProxies ()throws UDDICallException {
    
    int xmlMethodResponse = 0;
    /**
     * xmlMethodResponse is the uddi configuration response
     * with list of ubrs and the corresponding isv and organizations.
     * It should be deleted after creating all the proxies.
     */  
    // Get the data from the isv tag
    xmlMethodResponse = Util.getData("/cordys/wcp/UDDI/uddi","isv");
    // Only missing isv data stops startup.
    if (xmlMethodResponse == 0) {
      /** 
       * Throw error 
       */
      throw new UDDICallException("Server.WrongImplementation", "Improper Setup, can not start the soap processor");
    }
    
    generateProxies(xmlMethodResponse);
    
    // get the organizations 
    xmlMethodResponse = Util.getData("/cordys/wcp/UDDI/uddi","organization");
    
    // Organization UBRs are cached after isv ones. Hashtable.put replaces, so an organization UBR
    // with the same inquiry URL wins.
    generateProxies(xmlMethodResponse);
    
    // fill category details.
    fillUUIDDettails();
  }
  
  private static void generateProxies(int xmlMethodResponse) throws UDDICallException {
    // get all the ubr nodes
    int[] ubrs = Find.match(xmlMethodResponse,"?<ubr>");
    for(int i=0; i<ubrs.length;i++){
      // construct proxy object
      UDDIProxy proxy = new UDDIProxy();
      // get the inquiry url 
      String inquiryURL = Util.getInquiryURL(ubrs[i]);
      
      try{
        proxy.setInquiryURL(inquiryURL);
      }      

      catch(MalformedURLException e){
        // The response document is freed before the throw. Proxies cached earlier in the loop stay
        // in the cache.
        Node.delete(Node.getRoot(xmlMethodResponse));
        xmlMethodResponse = 0;
        throw new UDDICallException("Client.Invalid", e.getMessage(),e.toString());
      }
      
      if (uddiLogger.isDebugEnabled()) uddiLogger.debug("Appending "+inquiryURL+" to cahce");
      
      UDDIProxyInfo proxyInfoObject = new UDDIProxyInfo();
      proxyInfoObject.proxyObject = proxy;
      proxyInfoObject.privateCategoryLocation = Util.getPrivateCategoryLocation(ubrs[i]);
      proxyInfoObject.privateIdentifierLocation = Util.getPrivateIdentifierLocation(ubrs[i]);
      proxyInfoObject.description = Node.getDataWithDefault(Find.firstMatch(ubrs[i], "?<description>"),"");
      
      // An empty or absent description aborts startup.
      if("".equals(proxyInfoObject.description)){
        throw new UDDICallException("Server.WrongImplementation", "Description of UBR should not be empty");
      }
      
      // Add to cache      
      proxyCache.put(inquiryURL, proxyInfoObject);
    }    
    // Freed only after every ubr has been cached.
    Node.delete(Node.getRoot(xmlMethodResponse));
  }
  
  private static void fillUUIDDettails() throws UDDICallException{
    // Walks every cached URL, so each call rebuilds the maps of all URLs, not just a new one.
    Iterator inquiryURLIterator = getKeys().iterator();
    while(inquiryURLIterator.hasNext()){
      String inquiryURL = (String)inquiryURLIterator.next();
      UDDIProxyInfo proxyInfoObject = getProxyInfo(inquiryURL);
      
      // process category schemes 
      int categorySchemeList = 0;
      // A fresh table replaces any earlier one, so a rebuild starts empty.
      categoryUUIDInformation.put(inquiryURL, new Hashtable());              
      // Common categories are read first and private ones after. A private scheme with the same
      // tModelKey overwrites the common name.
      appendCategorySchemes(inquiryURL,"/cordys/wcp/UDDI/Categories/");
      if(proxyInfoObject.privateCategoryLocation !=null&& !"".equals(proxyInfoObject.privateCategoryLocation)){
        // The private location is appended as a path segment ending in a forward slash, like the
        // other store paths.
        appendCategorySchemes(inquiryURL,"/cordys/wcp/UDDI/Categories/"+proxyInfoObject.privateCategoryLocation+"/");
      }      
      
      // process identifiers      
      int identifierSchemesList = 0;
      identifiersUUIDInformation.put(inquiryURL, new Hashtable());
      // isv identifiers are read before organization ones, so organization names win on duplicate
      // keys. The private location reads only the organization version.
      appendIdentifierSchemes(inquiryURL, "/cordys/wcp/UDDI/Identifiers/", "isv");
      appendIdentifierSchemes(inquiryURL, "/cordys/wcp/UDDI/Identifiers/", "organization");
      
      if(proxyInfoObject.privateIdentifierLocation !=null&& !"".equals(proxyInfoObject.privateIdentifierLocation)){
        appendIdentifierSchemes(inquiryURL,"/cordys/wcp/UDDI/Identifiers/"+proxyInfoObject.privateIdentifierLocation+"/","organization");
      }
    }
    
  }
  private static void appendCategorySchemes(String inquiryUrl, String categorySchemeLocation)throws UDDICallException { 
    int categorySchemeList = Util.getList(categorySchemeLocation); 
    if(categorySchemeList !=0 ){
      Hashtable categorySchemesInformation = (Hashtable)categoryUUIDInformation.get(inquiryUrl);
      int[] tuples = Find.match(categorySchemeList, "?<tuple>");
      for(int i=0; i<tuples.length;i++){
        // Entries carrying an isFolder attribute are skipped; only scheme entries are mapped.
        if(Node.getAttribute(tuples[i], "isFolder", null)!=null){
          continue;
        }
        String categorySchemeName = Node.getAttribute(tuples[i],"name");
        int categoryInfo = Find.firstMatch(tuples[i], "?<categoryInfo>");
        String uuid = Node.getAttribute(categoryInfo, "tModelKey");
        // One scheme without a tModelKey aborts the whole fill.
        if(uuid ==null) throw new UDDICallException("Server.WrongImplementation", "Missing tModelKey");
        categorySchemesInformation.put(uuid, categorySchemeName);
      }
    }
    Node.delete(Node.getRoot(categorySchemeList));
  }
  
  private static void appendIdentifierSchemes(String inquiryUrl, String identiferSchemeLocation, String version) throws UDDICallException {
    int identifeirSchemeDetails = Util.getData(identiferSchemeLocation+"identifiers", version);
    if(identifeirSchemeDetails != 0){
      Hashtable identifierSchemesInformation = (Hashtable)identifiersUUIDInformation.get(inquiryUrl);
      // Each name element maps its tmodelkey attribute to its text. An element without text falls
      // back to the literal "name".
      int[] tuples = Find.match(identifeirSchemeDetails, "?<name>");
      for(int i=0; i<tuples.length;i++){
        identifierSchemesInformation.put(Node.getAttribute(tuples[i], "tmodelkey"), Node.getDataWithDefault(tuples[i], "name"));
      }
    }
    Node.delete(Node.getRoot(identifeirSchemeDetails));
  }
  
  
  static UDDIProxyInfo getProxyInfo(String inquiryURL) throws UDDICallException {
    // Checks for null first, because a Hashtable throws NullPointerException for a null key.
    if(inquiryURL != null && proxyCache.containsKey(inquiryURL)){
      return (UDDIProxyInfo) proxyCache.get(inquiryURL);        
    }
    else{
      if (uddiLogger.isWarningEnabled()) uddiLogger.warn("Invalid Inquiry URL");
      throw new UDDICallException("Client.Invalid", new StringBuffer().append("Invalid URL ").append(inquiryURL).toString());
    }
  }
  
  static boolean isCreated(String inquiryURL){
    if(inquiryURL != null){
      return proxyCache.containsKey(inquiryURL);      
    }
    else{
      return false;
    }
  }
  
  
  static void add(String inquiryURL, UDDIProxyInfo proxyInfo) throws UDDICallException {
    // A duplicate URL is rejected. A new one is cached, then all name maps are rebuilt.
    if(!isCreated(inquiryURL)){
      proxyCache.put(inquiryURL, proxyInfo);
      fillUUIDDettails();
    }
    else{
      throw new UDDICallException("Client.Invalid", new StringBuffer().append("UBR with ").append(inquiryURL).append(" is already registered").toString());
    }
  }
  
  static Set getKeys(){
    // A Hashtable key set is a live view of the shared cache.
    return proxyCache.keySet();
  }

  /**
   * Unlike getCategorySchemes, an unknown URL or key yields "" instead of an exception.
   */
  static String getCategorySchemeName( String inquiryURL, String uuid){
    if(categoryUUIDInformation.containsKey(inquiryURL)){
      Hashtable categorySchemes = (Hashtable)categoryUUIDInformation.get(inquiryURL);
      if(categorySchemes.containsKey(uuid)){
        return (String)categorySchemes.get(uuid);
      }
    }
    return "";
  }

  static String getIdentifierSchemeName( String inquiryURL, String uuid){
    if(identifiersUUIDInformation.containsKey(inquiryURL)){
      Hashtable categorySchemes = (Hashtable)identifiersUUIDInformation.get(inquiryURL);
      if(categorySchemes.containsKey(uuid)){
        return (String)categorySchemes.get(uuid);
      }
    }
    return "";    
  }

  /**
   * Returns the cached table itself, not a copy.
   */
  static Hashtable getCategorySchemes(String inquiryURL) throws UDDICallException{
    if(categoryUUIDInformation.containsKey(inquiryURL)){
      return (Hashtable)categoryUUIDInformation.get(inquiryURL);
    }
    else{
      throw new UDDICallException("Client.Invalid","Invalid Inquiry URL");
    }
    
  }

  static Hashtable getIdentifierSchemes(String inquiryURL) throws UDDICallException{
    if(identifiersUUIDInformation.containsKey(inquiryURL)){
      return (Hashtable)identifiersUUIDInformation.get(inquiryURL);
    }
    else{
      throw new UDDICallException("Client.Invalid","Invalid Inquiry URL");
    }
  }
  /**
   * Used if required in command line mode...
   */
  public static void main(String[] args) throws Exception{
    // Loads all proxies, then prints the category schemes of the inquiry URL given as the first
    // argument.
    createProxies();
    Hashtable ht = getCategorySchemes(args[0]);
    Enumeration keyEnum = ht.keys();
    while(keyEnum.hasMoreElements()){
      String key = (String)keyEnum.nextElement();
      System.out.println("Key "+key);
      System.out.println("Value "+ht.get(key));
    }
  }  
}

package com.valmeren.applicationconnector.uddi;

import com.valmeren.connector.nom.Connector;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.Vector;

import org.uddi4j.client.UDDIProxy;
import org.uddi4j.util.CategoryBag;
import org.uddi4j.util.DiscoveryURLs;
import org.uddi4j.util.FindQualifiers;
import org.uddi4j.util.IdentifierBag;
import org.uddi4j.util.TModelBag;

/**
  * UDDIRequestHandler.java Defines a class which implements UDDI capabilities. The Application Connector
  * which needs to implement UDDI capabilities should  
  * subclass this class and define a <method>handle</method> method which contains all the logic of execution for each
  * UDDI method separately.
  */
  
public abstract class UDDIRequestHandler
{
  protected int request;
  protected int response;
  /**
   * Static, so all handler instances share it; each setEnvironment call replaces it with the
   * document of the latest response.
   */
  protected static Document document;
  protected SecurityContext sContext;
  
   /**
    * UDDITransaction calls this right after instantiation and before handle(); every accessor
    * below reads the fields set here.
    */
   void setEnvironment(SecurityContext   sContext,  int request, int response) throws UDDICallException
      {
  	    this.sContext = sContext ;
  	    document = Node.getDocument(response);
  	    this.request = request;
  	    this.response = response; 
      }
     
   /**
    * Subclasses are found by reflection: they must live in this package, be named after the
    * request's local element name and have a no-argument constructor.
    */
   abstract void handle() throws UDDICallException ;
     	
  /**
  @return a vector of names taken from the business tags of the request
  */
   protected Vector getNameVector(){
   	return Util.getNameVector(getKeys("business"));
   }
  
    protected FindQualifiers getQualifiers(){
      return Util.getFindQualifiers(getKeys("qualifiers")); 	
   }
  
  protected CategoryBag getCategoryBag(){
  return Util.prepareCategoryBag(getKeys("keyedreference"));
  }
  
 protected IdentifierBag getIdentifierBag(){
  return Util.prepareIdentifierBag(getKeys("identifiers"));
 }
   
 protected TModelBag getTModelBag(){
   return Util.prepareTModelBag(getKeys("tmodels"));
 }
  
 protected  DiscoveryURLs getDiscoveryURLs(){
  return null;
  }
  
 protected int getResultRows()throws UDDICallException{	
    int resultRows = 5;
    try{
       // A missing value falls back to "5"; non-numeric text becomes a Client.Invalid fault
       // instead of an unchecked NumberFormatException.
       resultRows = Integer.parseInt(Node.getDataWithDefault(getKey("noofresultrows"),"5"));
    }catch(NumberFormatException e){
    	throw new UDDICallException("Client.Invalid",e.getMessage() + ", invalid number format for noofresultrows"); 
    }
   	return resultRows;
   }
  
  
    /**
    @param keyName name of the key tag
    @return an integer array of keys in the request
    */
    protected int[] getKeys(String keyName){
    // Matches every element with this tag anywhere under the request; the Util bag builders turn
    // an empty result into null.
    return Find.match(request,"?<"+keyName.trim()+">"); 
   }
   
   /**
   * @param keyName name of the key tag
   * @return an integer of key in the request
   **/
   protected int getKey(String keyName){
  	 // Only the first match is used; 0 means the tag is absent.
  	 return Find.firstMatch(request,"?<"+keyName.trim()+">");
   } 
   
    protected UDDIProxyInfo getProxyInfo() throws UDDICallException{
   	 // Reads the inquiry URL again on each call and throws Client.Invalid when it is missing or
   	 // blank.
   	 return Util.getProxyInfo(Util.getInquiryURL(request));	
   }

   protected UDDIProxy getProxy() throws UDDICallException{
       return Util.getProxy(Util.getInquiryURL(request));				
   }

   protected String getInquiryURL() throws UDDICallException{
       return Util.getInquiryURL(request);				
   }
   
   protected String getPrivateCategoryLocation() {
   	   return Util.getPrivateCategoryLocation(request);
   }

   protected String getPrivateIdentifierLocation(){
       return  Util.getPrivateIdentifierLocation(request);			
   }
  
  protected String getUBRDescription()throws UDDICallException{
       return Util.getUBRDescription(request);				
  }
  
  protected String getUserId(){
  	return sContext.getUserId();
  }
  
  protected String getPassword(){
  	return sContext.getPassword();
  }

  
  protected Connector getConnector()
  {
  	return sContext.getConnector();
  	}
  }

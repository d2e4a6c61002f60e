package com.valmeren.transport.socket;

import com.valmeren.exception.BusException;
import com.valmeren.transport.URI;
import com.valmeren.util.Base64;
import com.valmeren.util.system.EIBProperties;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Key material for a TLS server socket, taken from "#ssl?" parameters in the uri remainder, or
 * from wcp.properties when those are absent.
 */
public class SSLConfiguration {
	//The name of the properties in the wcp.properties file
	//The name of the truststore
  public static final String PROP_SSL_PUBLIC_KEYSTORE = "sslsocket.public.keystore";
  //The password of the truststore. The password is base64 encoded.
  public static final String PROP_SSL_PUBLIC_KEYSTORE_PWD = "sslsocket.public.keystore.pwd";

  //The name of the parameters be passed in the SSL part of the URI
  //the password of the private keystore (base64 encoded)
  private static final String PARAM_PRIVATE_PASSWORD = "pr_pass";
  //the name (full path) of the private keystore
  private static final String PARAM_PRIVATE_KEYSTORE_LOCATION = "pr_keystore";
  //the type of the private keystore
  private static final String PARAM_PRIVATE_KEYSTORE_TYPE = "pr_type";
  //If the keystore type is not set, then this will be used as the default
  private static final String DEFAULT_KEYSTORE_TYPE = "JKS";
  
  /**
   * Hashtable with the SSL parameters provided in the URI
   */
  private Hashtable hParams;
  
  /**
   * The URI to create the context from.
   */
  private URI uURI;
  
  /**
   * Constructor with a URI to inspect and extract the parameters from
   */
  public SSLConfiguration (URI uri)
  throws BusException
  {
    uURI = uri;
    hParams = new Hashtable();
    //Fill the hashtable with the parameters
    parseUriConfiguration();
  }
  
  /**
   * Return a KeyStore.
   * 
   * @return The KeyStore
   * @throws BusException if the keystore cannot be opened
   */
  public KeyStore getPrivateKeystore() throws BusException
  {
    KeyStore     ksReturn   = null;
    String       sLocation  = (String)hParams.get(PARAM_PRIVATE_KEYSTORE_LOCATION);
	    try {
    	// Any failure, including a missing pr_keystore (FileInputStream(null) throws
    	// NullPointerException), is wrapped in a BusException with the cause attached.
    	ksReturn = KeyStore.getInstance(getPrivateKeystoreType());
    	ksReturn.load(new FileInputStream(sLocation), getPrivateStorePassword().toCharArray());
      } 
    	catch(Exception e )
      {
	    	BusException be = new BusException("Error opening the keystore" + e.toString());
    		be.initCause(e);
    		throw be;
      }
          
    return ksReturn;
  }
  
  /**
   * Get the type of private keystore.
   * 
   * @return The keystorestype as set in the query part of the URI. Or the default 'JKS' 
   */
  public String getPrivateKeystoreType()
  {
    String sReturn = (String)hParams.get(PARAM_PRIVATE_KEYSTORE_TYPE);
    if (sReturn == null || sReturn.length() == 0)
    {
      sReturn= DEFAULT_KEYSTORE_TYPE;
    }
    return sReturn;
  }
      
  /**
   * Return the password for the privatestore retreived from the query part of the URI.
   * 
   * @return The password
   */
  public String getPrivateStorePassword()
  {
    // Already Base64-decoded by parseUriConfiguration.
    String sReturn = (String) hParams.get(PARAM_PRIVATE_PASSWORD);
    return sReturn;
  }
  
  private void parseUriConfiguration() throws BusException
  {
    String sRemainder = uURI.getRemainder();
    // Any remainder not starting with "#ssl?", including none, falls back to wcp.properties, so
    // the public keystore doubles as the private one.
    if (sRemainder == null || sRemainder.length() == 0 || sRemainder.startsWith("#ssl?") == false)
    {
       //No parameters provided in the URI. See if the parameters for the private keystore are
       //	available in the wcp.properties and use them.
      	String sPrivateKeystoreName       = EIBProperties.getProperty(SSLConfiguration.PROP_SSL_PUBLIC_KEYSTORE);
       	String sPrivateKeystorePassword   = EIBProperties.getProperty(SSLConfiguration.PROP_SSL_PUBLIC_KEYSTORE_PWD);
       	
       	if (sPrivateKeystoreName == null || sPrivateKeystoreName.length() == 0)
       	{
       		throw new BusException("The filename of the privatekeystore is not set in the wcp.properties.");
       	}
       	if (sPrivateKeystorePassword == null || sPrivateKeystorePassword.length() == 0)
       	{
       		throw new BusException("The password for the the private keystore is not set in the wcp.properties.");
       	}
       	// Stored decoded, like pr_pass below.
       	sPrivateKeystorePassword = Base64.decode(sPrivateKeystorePassword);
       	
       	//Store the parameters in the hashtable so they will be used like the parameters passed through the URI
       	hParams.put(PARAM_PRIVATE_KEYSTORE_LOCATION,    sPrivateKeystoreName);
       	hParams.put(PARAM_PRIVATE_PASSWORD,             sPrivateKeystorePassword);
       	
       	return;
    }
    // Drops the five characters of "#ssl?". E.g. "#ssl?pr_keystore=/k.jks&pr_type=PKCS12" leaves
    // "pr_keystore=/k.jks&pr_type=PKCS12".
    sRemainder = sRemainder.substring(5);
    String [] saParams = sRemainder.split("&");
    
    String sPair;
    for (int iCount=0; iCount < saParams.length; iCount++)
    {
      sPair = saParams[iCount];
      // Each pair must contain "=", otherwise substring(0, -1) throws. Only the first "=" splits,
      // so the value keeps any later ones.
      String    sKey   = sPair.substring(0, sPair.indexOf("="));
      String    sValue = sPair.substring(sPair.indexOf("=") + 1);
      
      if (sKey.equalsIgnoreCase(PARAM_PRIVATE_PASSWORD))
      {
        // Only the password is decoded; other values are stored as given.
        sValue = Base64.decode(sValue);
      }
      hParams.put(sKey, sValue);
    }
  }

  /**
   * The wcp.properties keystore (sslsocket.public.keystore); with no SSL parameters in a URI the
   * private keystore is this one too (see parseUriConfiguration).
   */
  public static String getKeyStore()
  {
    return EIBProperties.getProperty(PROP_SSL_PUBLIC_KEYSTORE, "");
  }

  public static String getKeyStorePassword()
  {
    String sPassword = EIBProperties.getProperty(PROP_SSL_PUBLIC_KEYSTORE_PWD, "");
    return Base64.decode(sPassword);
  }

  /**
   * The trust store is the same file, with the same password, as the keystore.
   */
  public static String getTrustStore()
  {
    return getKeyStore();
  }

  public static String getTrustStorePassword()
  {
    return getKeyStorePassword();
  }

  /**
   * Loads the wcp.properties keystore (type JKS), used both as trust store and as private keystore.
   */
  public static KeyStore getTruststore() throws java.security.KeyStoreException, java.io.IOException,
      NoSuchAlgorithmException, java.security.cert.CertificateException
  {
    KeyStore ks = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
    FileInputStream in = new FileInputStream(getTrustStore());
    try
    {
      ks.load(in, getTrustStorePassword().toCharArray());
    }
    finally
    {
      in.close();
    }
    return ks;
  }

  private static SSLSocketFactory sockFactory = null;
  
  /**
   * The result is cached for the process, so the first successful call decides which branch
   * applies.
   */
  public synchronized static SSLSocketFactory getDefaultSocketFactory()
  {
  	if(sockFactory != null)
  	{
  		return sockFactory;
  	}
  	String sPublicKeystoreName     = EIBProperties.getProperty("sslsocket.public.keystore", null);
  	String sPublicKeystorePassword = EIBProperties.getProperty("sslsocket.public.keystore.pwd", null);
  	
  	if(sPublicKeystoreName != null)
    {
      sPublicKeystorePassword = Base64.decode(sPublicKeystorePassword);
      // These JVM-wide properties take effect only if the default SSL context has not been created
      // yet in this process.
      System.setProperty("javax.net.ssl.trustStore", sPublicKeystoreName);
      System.setProperty("javax.net.ssl.trustStorePassword", sPublicKeystorePassword);
      
      sockFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
      return sockFactory;
    }
  	         
	  //Create a context with the platform default trust managers and use its socket factory.
	  try{
	    SSLContext  sslctx = SSLContext.getInstance("TLS");
	    sslctx.init(null, null, null);
	    sockFactory = sslctx.getSocketFactory();
	  }catch(NoSuchAlgorithmException ne){
	  }catch(KeyManagementException kme){}
	  
	  // Null when TLS is unavailable or init fails; a null is not cached, so the next call tries
	  // again.
	  return sockFactory;
  }
}

/*
 * Configures the LDAP library's static socket factory for TLS and opens connections through it,
 * binding with credentials when both are present. Keystore and truststore settings are read from
 * SSLConfiguration when an instance is created. Each constructor then calls initialize, which
 * installs the factory through the static LDAPConnection.setSocketFactory, so it becomes the
 * library-wide default rather than belonging to this instance. getLDAPSConnection connects to the
 * stored host and port and binds with LDAP v3 when username and password are both set.
 */
package com.valmeren.directory.ssl;

import com.valmeren.transport.socket.SSLConfiguration;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPSocketFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class LDAPSSL {

  /**
   * These initialisers run before either constructor body, so initialize always sees the
   * configured store settings.
   */
  private String keystore = SSLConfiguration.getKeyStore();
  private String keystorePassword = SSLConfiguration.getKeyStorePassword();
  private String truststore = SSLConfiguration.getTrustStore();
  private String truststorePassword = SSLConfiguration.getTrustStorePassword();
  private String machineName = null;
  private String username = null;
  private String password = null;
  private int port;

  public LDAPSSL(String machineName, int port, String username, String password) 
		   throws LDAPException
  {
    this.machineName = machineName; 
    this.port     = port;
    this.username = username;
    this.password = password;
    initialize();
  } 
                                                                            
  /**
   * Leaves username and password null, so getLDAPSConnection returns an unbound connection.
   */
  public LDAPSSL(String machineName, int port)
                   throws LDAPException
  {
    this.machineName = machineName; 
    this.port     = port;
    initialize();
  }

  private void initialize()
                   throws LDAPException
  { 
    LDAPSocketFactory ssf = null;
    SSLSocketFactory sockFactory = null;
    SSLContext sslctx = null;

    // The JSSE provider (javax.net.ssl) is built into the JDK and needs no installing.
 if((keystore == null || keystore.equals("")) 
			&& (truststore == null || truststore.equals(""))) {
    // When neither store is configured, a TLS context initialised with null managers falls back to
    // the JDK's default key and trust managers.
    try {       
	 	sslctx = SSLContext.getInstance("TLS");       
	 	sslctx.init(null, null, null);
    } catch (NoSuchAlgorithmException ne) { }
	   catch (KeyManagementException kme)  {  }
            
    // Retrieve the Socket Factory from the custom context   
	 sockFactory = sslctx.getSocketFactory(); 
	 ssf = new LDAPJSSESecureSocketFactory( sockFactory );
	 LDAPConnection.setSocketFactory( ssf );
	  return;
		   	
   }
    
   try  { 
	  // Keystore or truststore present: key managers use the SunX509 algorithm and trust managers
	  // the platform default algorithm.
	  KeyManagerFactory kmfPrivate = KeyManagerFactory.getInstance("SunX509");
	  TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      SSLContext scContext = SSLContext.getInstance( "TLS");
      TrustManager[] trustManager = null;
      KeyManager[] keyManager = null;
      // Each manager array stays null unless its store is configured. Null makes init fall back to
      // the default for that side, so with only a keystore set, server certificates are checked
      // against default trust.
      if( (truststore != null) && !truststore.equals("") ) {
		  tmf.init(SSLConfiguration.getTruststore());
          trustManager = tmf.getTrustManagers();
      }
      if( (keystore != null) && !keystore.equals("") ) {
		 kmfPrivate.init(SSLConfiguration.getTruststore(), SSLConfiguration.getKeyStorePassword().toCharArray());
		 keyManager = kmfPrivate.getKeyManagers();
      }
      scContext.init( keyManager, trustManager, null); 

      sockFactory = scContext.getSocketFactory();          
    }   
	catch(NoSuchAlgorithmException noSuchAlgorithmException) {
     // Each setup failure is rethrown as an LDAPException with result code 112, using the
     // exception text as both message and server message.
     throw  new LDAPException(noSuchAlgorithmException.toString(),
    		 				   112,
    		 				   noSuchAlgorithmException.toString());
   } 
   catch ( KeyStoreException keyStoreException ) {
     throw  new LDAPException(keyStoreException.toString(),
    		  				   112,
    		  				   keyStoreException.toString());
   } 
   catch ( KeyManagementException keyManagementException ) {
     throw  new LDAPException(keyManagementException.toString(),
    		  				   112,
    		  				   keyManagementException.toString());
   }
   catch ( UnrecoverableKeyException unrecoverableKeyException ) {
     throw  new LDAPException(unrecoverableKeyException.toString(),
    		  				   112,
    		  				   unrecoverableKeyException.toString());
   }
   catch ( CertificateException certiFicateException ) {
     throw  new LDAPException(certiFicateException.toString(),
    		  				   112,
    		  				   certiFicateException.toString());
   }
   catch (IOException ioException)             {
     throw  new LDAPException(ioException.toString(),
    		  				   112,
    		  				   ioException.toString());
   }
  
  ssf = new LDAPJSSESecureSocketFactory( sockFactory );
  LDAPConnection.setSocketFactory( ssf );

  }
  
  /**
   * Opens a new connection on each call, using whichever socket factory was last installed; the
   * caller owns it and must disconnect it.
   */
  public LDAPConnection getLDAPSConnection() throws LDAPException {
	LDAPConnection connection =  new LDAPConnection();
	connection.connect(machineName,port);
	// If either credential is missing, no bind is attempted.
	if((username != null) && (password != null)) {
		byte pwdBytes[] = null;
		try {
			// The password is sent as UTF-8 bytes, falling back to the platform default encoding
			// if UTF-8 is reported unsupported.
			pwdBytes = password.getBytes("UTF-8");
			}
		catch(UnsupportedEncodingException usee) {
			pwdBytes = password.getBytes();
		}
		try {
			connection.bind(LDAPConnection.LDAP_V3, username, pwdBytes);
		} catch (LDAPException bindException) {
			// A failed bind closes the connection before rethrowing; errors from disconnect are
			// ignored so the bind error is the one reported.
			try {
				connection.disconnect();
			} catch (LDAPException ignored) {
			}
			throw bindException;
		}
	}
	return connection;
  }

}

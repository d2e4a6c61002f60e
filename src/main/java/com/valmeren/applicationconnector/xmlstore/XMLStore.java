/*
 * Reads the XML store's root directory from the connector configuration, makes sure it exists and
 * is a directory, and stores it as a canonical path ending with the platform separator. It also
 * keeps the processor's registration. Both values are set only in open, so they are null until
 * open has run. Package-private getters expose them, and createTransaction hands this connector to
 * each new Transaction.
 */
package com.valmeren.applicationconnector.xmlstore;

import com.valmeren.security.ac.Registration;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;

import java.io.File;
import java.io.IOException;

public class XMLStore extends ApplicationConnector {
   
   private String root;
   private Registration registration;

   public XMLStore() {
      super();
   }
   
   public void open(Processor processor) {
	  CordysLogger xmlstoreLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.XMLStoreService");
      // Get the root directory from the configuration
      int conf = getConfiguration();      
      // A missing root element gives the empty default, which fails the length check below and
      // stops the open with an exception.
      root = Find.firstDataWithDefault(conf,"<configuration><root>","").trim();
      
      if (root.length() == 0) {
		if (xmlstoreLogger.isErrorEnabled()) {
			xmlstoreLogger.error(
					"Cannot open XML Store since no root directory is specified");
		}
    	  throw new IllegalStateException("Cannot open XML Store since no root directory is specified");
      }      
      
      // The trailing separator lets relative paths be appended directly; for example "/data/store"
      // becomes "/data/store/".
      if (!root.endsWith(File.separator)) {
        root = root + File.separator;
      }        
      
      File dir = new File(root);
      
      // Create the root
      if (!dir.exists() && !dir.mkdirs()) {
  		if (xmlstoreLogger.isErrorEnabled()) {
			xmlstoreLogger
					.error(
							new StringBuffer().append(
									"Cannot create root directory ").append(
									root).append(" for XML Store").toString());
		}
    	  throw new IllegalStateException("Cannot create root directory " + root + " for XML Store");
      }
      
      if (!dir.isDirectory()) {
  		if (xmlstoreLogger.isErrorEnabled()) {
			xmlstoreLogger
					.error(
							new StringBuffer().append("Root directory ").append(
									root).append(" for XML Store is not a valid directory").toString());
		}
    	  throw new IllegalStateException("Root directory " + root  + " for XML Store is not a valid directory");
      }
      if(xmlstoreLogger.isInfoEnabled())
    	  xmlstoreLogger.info(new StringBuffer().append("Inside the open method : ").append("Database root: ").append(dir.getAbsolutePath()).toString());
      try {
         // getCanonicalPath drops any trailing separator, so it is added again. If resolution
         // fails, root keeps the configured value, which already ends with a separator.
         root = dir.getCanonicalPath();
         
         if (!root.endsWith(File.separator)) {
           root = root + File.separator;
         }      
         
      }
      catch (IOException ioe) {
         // Ignore failure to resolve the canonical path and keep the configured root
      }
      
      registration = processor.getRegistration();
      processor.getDocument().includeCommentsByParsing(1);
   }


   public ApplicationTransaction createTransaction(SOAPTransaction transaction) {
      return new Transaction(this, transaction);
   } 
   
   String getRoot() {
      return root;
   }

   Registration getRegistration() {
      return registration;
   }
}

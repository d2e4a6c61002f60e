/*
 * Reads META-INF/ejb-jar.xml from an EJB jar and builds the metadata entries for its beans. The
 * descriptor is parsed in the shared static Document. Each ejb-name whose parent element is
 * session or entity is stored under that name as an EJBObjectMetaData, built from a copy of the
 * parent. Entries from every parseJarFile call on the same instance go into one Hashtable, which
 * getMetaDataObjects returns.
 */
package com.valmeren.applicationconnector.ejb;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 
 * This class parses the ejb-jar.xml file of an EJB jar and creates the respective
 * EJBObjectMetaData objects. Objects will be populated in hashtable metaDataObjects
 *        
 */
class EJBObjectMetaDataGenerator {

    /**
     * Keyed by ejb-name. A value is an EJBObjectMetaData, or a String for a jar without a
     * descriptor. It is created on the first parse and kept across later parses.
     */
    private Hashtable metaDataObjects;

    /**
     * Set to the jar of the most recent parseJarFile call.
     */
    private JarFile jarFile;

    /** Reference to Document */
    private static Document doc;

    /** Log reference */
    static CordysLogger ejbLogger = CordysLogger
            .getCordysLogger("Cordys.Integrator.ApplicationConnector.EJBCallService");

    /*
     * Initializing the doc object
     */
    static {
        // One Document serves all instances because doc is static.
        doc = new Document();
    }

    void parseJarFile(JarFile jarFile) {
        this.jarFile = jarFile;
        if (ejbLogger.isDebugEnabled()) {
            ejbLogger.debug("entering addMetaDataToCache for jarfile:" + jarFile.getName());
        }
        JarEntry loadedEntry = jarFile.getJarEntry("META-INF/ejb-jar.xml");
        if (metaDataObjects == null) {
            metaDataObjects = new Hashtable();
        }
        if (loadedEntry == null) {
            String fileName = jarFile.getName();
            String pathSeperator = System.getProperty("file.separator");
            // With separator "/" and name "/lib/beans.jar", index is 4 and the stored key and
            // value are both "beans.jar". With no separator, index is -1, so the whole name is
            // used.
            int index = fileName.lastIndexOf(pathSeperator);
            if (ejbLogger.isWarningEnabled()) {
                ejbLogger.warn("Could not find Metabase file in the Jar :" + fileName + ".");
            }
            metaDataObjects.put(fileName.substring(index + 1), fileName.substring(index + 1));
            return;
        }

        InputStream fi = null;
        int root = 0;
        byte[] classBytes = null;
        try {
            // load the file in to input stream.
            int classSize = (int) loadedEntry.getSize();
            fi = new BufferedInputStream(jarFile.getInputStream(loadedEntry));
            // The buffer is sized from the size the jar entry declares.
            classBytes = new byte[classSize];
            fi.read(classBytes);
        } catch (IOException ioEx) {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error("exception", ioEx);
            }
        }
        try {
            root = doc.load(classBytes);
        } catch (Exception ex) {
            if (ejbLogger.isErrorEnabled()) {
                ejbLogger.error("exeption during document load ", ex);
            }
        }
        // Each matched ejb-name element is a candidate bean; its parent element decides the bean's
        // kind.
        int[] listOfEJBs = Find.match(root, "?<ejb-name>");

        String ejbName = null;
        for (int i = 0; i < listOfEJBs.length; i++) {
            ejbName = Node.getData(listOfEJBs[i]);
            int parentNode = Node.getParent(listOfEJBs[i]);
            if (parentNode == 0) {
                if (ejbLogger.isWarningEnabled()) {
                    ejbLogger.warn("Improper or corrupted bean");
                }
            }
            String ejbType = Node.getName(parentNode);
            // The parent name is compared ignoring case, so "Session" also matches. Any other
            // parent, such as a message-driven element, is skipped.
            if ("session".equalsIgnoreCase(ejbType) || "entity".equalsIgnoreCase(ejbType)) {
                if (ejbLogger.isDebugEnabled()) {
                    ejbLogger.debug("type of parent node:" + ejbType + " generate metadata");
                }
            } else {
                if (ejbLogger.isWarningEnabled()) {
                    ejbLogger.warn("type of parent node:" + ejbType + " do not generate metadata");
                }
                continue;
            }
            // create metadataobject and add to hashtable
            EJBObjectMetaData tmpMetaData = new EJBObjectMetaData();
            try {
                // The parent is duplicated because the parsed tree is deleted once the loop ends.
                // If this constructor throws, the default object made on the line above is still
                // stored.
                tmpMetaData = new EJBObjectMetaData(Node.duplicate(parentNode));
            } catch (Exception e) {
                if (ejbLogger.isErrorEnabled()) {
                    ejbLogger.error("exception.", e);
                }
            }
            if (metaDataObjects == null) {
                metaDataObjects = new Hashtable();
            }
            // A repeated ejb-name, from this jar or an earlier one, replaces the entry already
            // stored.
            metaDataObjects.put(ejbName, tmpMetaData);
            if (ejbLogger.isDebugEnabled()) {
                ejbLogger.debug("added object to the metaDataObjects Hashtable");
            }
        }
        Node.delete(root);
    }

    /**
     * Returns the live table, not a copy. It is null until parseJarFile has run once.
     */
    Map getMetaDataObjects() {
        return metaDataObjects;
    }

}

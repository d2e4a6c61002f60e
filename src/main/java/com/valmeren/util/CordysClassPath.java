package com.valmeren.util;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.directory.soap.LDAPUtil;
import com.valmeren.util.system.Native;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

/*
 * Description  : A class to be used for constructing the Cordys classpath.
 */
public class CordysClassPath
{
    /* Class member data */
    public static String CLASS_PATH_DELIMITER = System.getProperty("path.separator");
    /**
     * Stays null when the constructor gets an empty array; it is only read in that case's skipped
     * branch.
     */
    private String soapProcessorDN[];
    private LDAPDirectory ldapDirectory;
    private String classPath = "";
    /**
     * One static Document is shared by all instances for the nodes read from the directory.
     */
    private static Document document = new Document();


    public CordysClassPath ()
    {
        // With no processors given, the classpath is only the native one.
        buildNativeClassPath();
    }
    
    /**
     * @param soapProcessorDN    DN of the SOAP Processors, the classpath of which is needed to construct
     *                           the Cordys class path
     **/
    public CordysClassPath (String[] soapProcessorDN) throws DirectoryException
    {
        // The directory connection is only opened when there are processors to read; an empty
        // array skips it.
        if ( soapProcessorDN.length != 0 )
        {
            this.soapProcessorDN = soapProcessorDN;
            ldapDirectory = new LDAPDirectory();
            buildSOAPProcessorClassPath();
        }
        
        // Native entries always come last, after the classpath of every processor.
        buildNativeClassPath();
    }


    /**
     * This method will build the classpath for the SOAP processors
     **/
    private void buildSOAPProcessorClassPath() throws DirectoryException
    {
        for ( int i = 0; i < soapProcessorDN.length; i++ )
        {
            readAndBuildClassPath(soapProcessorDN[i]);
        }
    }


    /**
     * This method will read the DN and add the class path of the SOAP processor
     **/
    private void readAndBuildClassPath(String soapProcessor) throws DirectoryException
    {
        LDAPEntry ldapEntry = ldapDirectory.read(soapProcessor);
        int configurationNode = LDAPUtil.getXMLNode(ldapEntry, "bussoapprocessorconfiguration", document);
        int classPathNode = Find.firstMatch(configurationNode, "?<classpath>");
        
        // A result of 0 means the configuration has no classpath element.
        if ( classPathNode != 0 )
        {
            this.classPath += Node.getData(classPathNode);
            
            // Every appended part ends with the separator, so the next part or the native
            // classpath joins without running together.
            if ( this.classPath.endsWith(CLASS_PATH_DELIMITER) == false )
            {
                this.classPath += CLASS_PATH_DELIMITER;
            }
        }
        
        int jreConfigNodeParam[] = Find.match(configurationNode, "?<jreconfig><param value>");
        
        for ( int i = 0; i < jreConfigNodeParam.length; i++ )
        {
            String value = Node.getAttribute(jreConfigNodeParam[i], "value", "");
            
            // Only values beginning with exactly "-cp " are used; the four characters are dropped,
            // so "-cp a.jar" adds "a.jar".
            if ( value.startsWith("-cp ") == true )
            {
                this.classPath += value.substring(4);
                
                if ( this.classPath.endsWith(CLASS_PATH_DELIMITER) == false )
                {
                    this.classPath += CLASS_PATH_DELIMITER;
                }
            }
        }
    }


    /**
     * This method will build the default classpath.
     **/
    private void buildNativeClassPath()
    {
        // Appended last with no separator added after it.
        this.classPath += Native.getCordysClassPath();
    }
    
    
    /**
     * @return  String containing the class path.
     **/
    public String toString()
    {
        return(classPath);
    }


    /**
     * @param args    DN of the SOAP processors whose class path entries needs to be added to 
     *                Cordys class paths
     **/
    public static void main(String args[]) throws Exception
    {
        System.out.println(new CordysClassPath(args));
        // Exits at once after printing the classpath.
        System.exit(0);
    }

}

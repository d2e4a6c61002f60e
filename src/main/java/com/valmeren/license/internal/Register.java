/*
 * Keeps a contributors.xml file in the master-store directory that lists contributor machines,
 * with at most one entry per machine name. register parses the file and the incoming contributor
 * XML, appends the contributor if no entry has its machine name, and writes the file back.
 * unRegister removes the matching entry. Both work on integer node handles that must be freed with
 * Node.delete, which is done in finally.
 */
package com.valmeren.license.internal;

import com.valmeren.license.LicHelper;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.File;

public class Register{
   
    /**
     * Directory property and its default, resolved by LicFile.getPath; the default is
     * license/masterstore under the install directory.
     */
    private static String PROPERTY_LICMASTERSTORE_DIR = "com.valmeren.license.LicMasterStoreDir";
    
    private static String DEFAULT_LICMASTERSTORE_DIR = (new StringBuffer()).append("license").append(File.separatorChar)
                                                                    .append("masterstore").toString();                                                                                       
    private static String FILENAME_CONTRIBUTORS = "contributors.xml";
    
    //register the contributor
    public static void register(String contributorString){
        // Handles start at 0 so the finally block can run even if the first parse fails.
        int contributors =0;
        int contributor = 0;
        try {                    
            contributors = LicHelper.toXML(readContributorXML());
            contributor = LicHelper.toXML(contributorString);
            int checkNodeExist;
            // The query looks for a contributor whose machine element holds this machine name. 0
            // means none was found, and a duplicate leaves the file unchanged.
            checkNodeExist = Find.firstMatch(contributors, new StringBuffer()
                    .append("?<contributor><machine>\"").append(getMachineName(contributor)).append("\"").toString());
            if (checkNodeExist == 0) {

                Node.appendToChildren(contributor, contributors);
                // After the append the contributor tree belongs to contributors; zeroing the
                // handle keeps finally from deleting it a second time.
                contributor = 0;
                String ContributorXmlString = Node.writeToString(contributors, true);
                writeToContributorXML(ContributorXmlString);
            }

        } catch (Throwable t) {
            // Any failure, such as a missing or unreadable file, overwrites the file with an empty
            // <contributors/> root, dropping existing entries. It then retries through a recursive
            // call, and this frame's handles are still freed in finally.
            String contributorXmlString = "<contributors/>";
            writeToContributorXML(contributorXmlString);
            register(contributorString);
            return;
        } finally {
                Node.delete(contributors);
                Node.delete(contributor);             
        }        
    }

    // unRegister the contributor
    public static void unRegister(String contributorString) {
        // Unlike register, this method lets failures propagate to the caller.
        int contributors = 0;
        int contributor = 0;
        try {                                                    
            contributors = LicHelper.toXML(readContributorXML());
            contributor = LicHelper.toXML(contributorString);
            int checkNodeExist;
            // The .parent.parent suffix moves from the matched node two levels up, and that node
            // is deleted; a result above 0 means a match was found.
            checkNodeExist = Find.firstMatch(contributors, new StringBuffer()
                    .append("?<contributor><machine>\"").append(getMachineName(contributor))
                    .append("\".parent.parent").toString());
            if (checkNodeExist > 0) {

                Node.delete(checkNodeExist);
                String contributorStringNew = Node.writeToString(contributors, true);
                writeToContributorXML(contributorStringNew);                                    
            }

        } finally {
                Node.delete(contributors);
                Node.delete(contributor);             
        }                
    }
    
    // Read the Contributor XML file
    public static String readContributorXML(){        
        // Throws a RuntimeException if the file cannot be read, which register turns into a reset
        // of the file.
        return LicFile.readFile(getFileForContributor());
    }

    // WriteTo the Contributor XML file
    public static void writeToContributorXML(String Contributor){
        LicFile.writeFile(getFileForContributor(), Contributor);
    }

    //The path for the file where contributors.xml is stored
    private static String getPathForContributor(){
       return LicFile.getPath(PROPERTY_LICMASTERSTORE_DIR, DEFAULT_LICMASTERSTORE_DIR);
    }
  
    //The path for the file name of contributors.xml
    private static String getFileForContributor(){
        // With the default directory this gives the install directory plus
        // license/masterstore/contributors.xml, joined with the platform separator.
        return (new StringBuffer()).append(getPathForContributor()).append(File.separatorChar).append(FILENAME_CONTRIBUTORS).toString();
        }

    private static String getMachineName(int contributor) {
        // Reads the text of the first machine element found under the contributor handle.
        return Node.getData(Find.firstMatch(contributor, "?<machine>"), "machine");
    }
}

/*
 * Gets a contributor's license key from the master store, records it in the locally stored
 * contributor XML, and reads keys back from that XML. getKeyFromMaster parses the key base and
 * uses its machine value as the contributor name. It loads that contributor's key, then
 * updateContributorXML swaps the key and keyLastSentByMaster entries of the matching contributor
 * and writes the whole document back. Each method deletes the trees it parsed in a finally block.
 */
package com.valmeren.license.report;

import com.valmeren.license.LicHelper;
import com.valmeren.license.internal.Register;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetKey {


	private static Document m_document;

   public static String getKeyFromMaster(String keybase) {
    String key = null;
    int xmlBase = 0;
    try {
         xmlBase = LicHelper.toXML(keybase);
         final String contributor = Node.getData(Find.firstMatch(xmlBase, "?<machine>"));
         key =  LicMasterStore.loadKeyForContributor(contributor);
         updateContributorXML(contributor,key);
    } catch (Throwable t) {
       final CordysLogger s_logger = CordysLogger.getCordysLogger("Cordys.Integrator.License");
       if (s_logger.isWarningEnabled()) {
           s_logger.warn("Failed with exception ", t);
       }
       // Any failure is returned to the caller as a string wrapped in an exception element rather
       // than thrown.
       key =  "<exception>"+ t.toString() + "</exception>";
       return key;
    } finally {
       Node.delete(xmlBase);
    }
    return key;
}

   private static void updateContributorXML(String contributor,String key)
   {
    int contributors = 0;
    int keyXml = 0;
    try
    {
    	   contributors = LicHelper.toXML(Register.readContributorXML());
        // The ".parent.parent" steps climb from the matched machine text to the machine element
        // and then to its contributor; if no contributor matches, nothing is written.
        int checkNodeExist = Find.firstMatch(contributors,"?<contributor><machine>\"" + contributor + "\".parent.parent");
        keyXml = LicHelper.toXML(key);
        if( checkNodeExist !=0 )
        {
        	// The old key and timestamp children are deleted before the new values are set.
        	final int oldKey = Find.firstMatch(checkNodeExist,"?<key>");
        	Node.delete(oldKey);
        	final int lastRecieved = Find.firstMatch(checkNodeExist,"?<keyLastSentByMaster>");
        	Node.delete(lastRecieved);
        	Node.setDataElement( checkNodeExist, "keyLastSentByMaster" , getDate());
        	// The stored key is the text of license/key inside the key string returned by the
        	// master.
        	Node.setDataElement( checkNodeExist, "key" , Node.getData(Find.firstMatch(keyXml,"?<license><key>")));

        	final String ContributorXmlString  =  Node.writeToString( contributors,true);
            Register.writeToContributorXML(ContributorXmlString);
        }
    }
    finally
    {
        Node.delete( keyXml );
        Node.delete( contributors );

    }

    }

    private static String getDate()
     {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss" );
            return sdf.format(new Date() ) ;
     }

    public static String getKeyFromContributorXML(String contributor)
   {
        int contributors = 0;
        try
        {
        	contributors = LicHelper.toXML(Register.readContributorXML());
             final int checkNodeExist = Find.firstMatch(contributors,"?<contributor><machine>\"" + contributor + "\".parent.parent");
             // Both an unknown contributor and one without a key element give an empty string.
             if( checkNodeExist == 0 )
                 return "";
           final int key = Find.firstMatch(checkNodeExist,"?<key>");
           return ( key==0 ) ? "" : Node.getData( key );
        }
        finally
        {
            Node.delete( contributors );
        }

   }
}

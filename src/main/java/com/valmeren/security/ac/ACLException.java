package com.valmeren.security.ac;

import com.valmeren.exception.BusException;
import com.valmeren.xml.nom.Node;

/**
 * The exception that is thrown when the access control library can not obtain
 * the proper access rights. It carries an XML report of the evaluation.
 */
public class ACLException extends BusException
{
     private int reportNode;
    
     ACLException(int reportNode)
     {    
        this.reportNode = reportNode;   
     }
    
    public String toString()
    {
        return super.toString() + Node.writeToString(reportNode, true);
    }
    
    public int getXMLReport()
    {
        return reportNode;
    }
    
    /**
     * Hands the report node over to the caller and clears the field, so that finalize no longer
     * deletes it; the caller then owns the node.
     */
    public int stopTracking()
    {
        int copyNode = reportNode;
        reportNode = 0;
        return copyNode;
    }
    
    /**
     * Deletes the report node when collected; after stopTracking the field is 0.
     */
    protected void finalize()
    {        
        Node.delete(reportNode, reportNode);
    }
}

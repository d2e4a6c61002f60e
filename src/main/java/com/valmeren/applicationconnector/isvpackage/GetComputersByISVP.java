package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.connector.nom.Connector;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

class GetComputersByISVP extends ISVPackageMethod
{
    static Connector connector = null;
    int responseNode = 0;
    int xmlResp = 0;
    
    private String userDN = "";

    boolean prepare()
    {
        transaction.getISVPService();
        connector = ISVPConnector.getConnector();
        
        int requestNode = request.getXMLNode();
        responseNode = response.getXMLNode();
        int[] cnNodes = null;
        userDN = Find.firstData (Node.getParent (Node.getParent ( this.requestInterface)), "?<user>", "");       
        String isvpCN = "";
        
        cnNodes = Find.match(requestNode, "<GetComputersByISVP><cn>");

        if(cnNodes.length >1)
        {
            if(isvpLogger.isWarningEnabled())
                isvpLogger.warn("Only one ISV Package name is expected" + Node.writeToString(requestNode, false));
            super.raiseSOAPFault("Client.Invalid", "Only one ISV Package name is expected", "WCP-5-0002", "Incorrect request protocol");
            return false;
        }

        if(cnNodes.length <1)
        {
            if(isvpLogger.isWarningEnabled())
                isvpLogger.warn("ISV Package name is missing in the request " + Node.writeToString(requestNode, false));

            super.raiseSOAPFault("Client.Invalid", "ISV Package name is missing in the request", "WCP-5-0002", "Incorrect request protocol");
            return false;
        }

        isvpCN = Node.getData(cnNodes[0], "").trim();

        if(isvpCN.equals(""))
        {
            if(isvpLogger.isWarningEnabled())
                isvpLogger.warn("ISV Package name is missing in the request" + Node.writeToString(requestNode, false));

            super.raiseSOAPFault("Client.Invalid", "ISV Package name is missing in the request", "WCP-5-0002", "Incorrect request protocol");
            return false;
        }

        try
        {
            String isvpFileName = getISVPFileName(isvpCN);
            getMachinesOfISVP(isvpFileName);

        }
        catch(Exception exception)
        {
            if(isvpLogger.isErrorEnabled())
                isvpLogger.error("Could not process the request " + exception.getMessage());

            super.raiseSOAPFault("Server.Exception", "Could not process the request", "WCP-5-0073", exception.getMessage());
            return false;
        }

        return true;
    }

    void commit()
    {
        try
        {   
            int[] tuples = Find.match(xmlResp, "?<tuple>");
            String name = "";
            int tuple = 0;
            int old = 0;
            int computer = 0;
            
            for(int i=0; i < tuples.length; i++)
            {
                name = Node.getAttribute(tuples[i], "name", "").trim();
                if(!name.equals(""))
                {
                    tuple = document.createElement("tuple", responseNode);
                    old = document.createElement("old", tuple);
                    computer = document.createElement("computer", old);
                    document.createTextElement("name", name, computer);
                }
            }
        }
        catch(Exception exception)
        {
            if(isvpLogger.isErrorEnabled())
                isvpLogger.error("Could not process the request " + exception.getMessage());

            super.raiseSOAPFault("Server.Exception", "Could not process the request", "WCP-5-0073", exception.getMessage());
        }
    }

    private void getMachinesOfISVP(String isvpFileName) throws Exception
    {
        if(isvpFileName.equals(""))
            return;
        int getCollectionReq = 0;

        try
        {
            getCollectionReq = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");
            document.createTextElement("folder", "cordys/wcp/ISV Package Registry/" + isvpFileName, getCollectionReq);
            updateUserDetails(Node.getParent(getCollectionReq));
            xmlResp = connector.sendAndWait(Node.getParent(getCollectionReq));
           
            if(Find.firstMatch(xmlResp,"?<SOAP:Fault>") > 0)
            {
                String msg = Find.firstData(xmlResp, "?<errordescription>", "Could not get data from XML Store");
                throw new Exception(msg);
            }
        }
        finally
        {
             Node.delete(getCollectionReq);
        }
    }

    private String getISVPFileName(String isvpCN) throws Exception
    {
        int ldapReq = 0;
        int ldapResp = 0;
        new com.valmeren.util.system.EIBProperties();
		         
        String ldapRoot = EIBProperties.getProperty("ldap.root", "").trim();

        if(ldapRoot.equals(""))
        {
            throw new Exception("Could not find LDAP Root");
        }

        try
        {
            ldapReq = connector.createSOAPMethod("http://schemas.cordys.com/1.0/ldap", "SearchLDAP");
            document.createTextElement("dn",ldapRoot,ldapReq);
            document.createTextElement("scope","2",ldapReq);
            document.createTextElement("filter","&(objectclass=groupOfNames)(cn=" + escapeFilterValue(isvpCN) + ")",ldapReq);
            updateUserDetails(Node.getParent(ldapReq));
            ldapResp = connector.sendAndWait(Node.getParent(ldapReq));

            if(Find.firstMatch(ldapResp,"?<SOAP:Fault>") > 0)
            {
                String msg = Find.firstData(ldapResp, "?<errordescription>", "Could not get data from LDAP");
                throw new Exception(msg);
            }
           
            int[] tuples = Find.match(ldapResp, "?<tuple>");
            if(tuples.length ==0)
                return "";

            String isvpFileName = Find.firstData(tuples[0], "?<old><entry><member><string>", "").trim();

            if(isvpFileName.equals(""))
                throw new Exception("ISV Package file name not found in LDAP for " + isvpCN);

            // member is of the form "cn=<file>.isvp"; keep only the file name without extension
            isvpFileName = isvpFileName.substring(isvpFileName.indexOf("=")+1, isvpFileName.lastIndexOf("."));

            return isvpFileName;
        }
        finally
        {
             Node.delete(ldapReq);
             Node.delete(ldapResp);
        }
    }
    private static String escapeFilterValue(String value)
    {
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\u0000': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private void updateUserDetails ( int soapEnvelope )
    {
        int user = Find.firstMatch ( soapEnvelope, "?<header><sender><user>" );
        if ( user > 0 && this.userDN != null )
        {
            int sender = Node.getParent ( user );
            Node.delete ( user );
            Node.getDocument ( sender ).createTextElement ( "user", this.userDN, sender );
        }
    }
}

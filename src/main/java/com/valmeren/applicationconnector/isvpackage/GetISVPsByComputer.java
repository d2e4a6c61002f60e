package com.valmeren.applicationconnector.isvpackage;

import com.valmeren.connector.nom.Connector;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.LinkedList;

class GetISVPsByComputer extends ISVPackageMethod
{
    static Connector connector = null;
    int responseNode = 0;
    LinkedList isvpFiles =null;
    String[] isvpCN;

    private String userDN = "";
    private final String keyForISVPRegistry = "Cordys/WCP/ISV Package Registry/";

    boolean prepare()
    {
        String machineName = "";
        transaction.getISVPService();
        connector = ISVPConnector.getConnector();

        int requestNode = request.getXMLNode();
        responseNode = response.getXMLNode();
        userDN = Find.firstData (Node.getParent (Node.getParent ( this.requestInterface)), "?<user>", "");
        int[] machineNodes = null;

        machineNodes = Find.match(requestNode, "<GetISVPsByComputer><computer>");

        if(machineNodes.length >1)
        {
            if(isvpLogger.isWarningEnabled())
                isvpLogger.warn("Only one computer name is expected in the request: "
                               + Node.writeToString(requestNode, true));
            super.raiseSOAPFault("Client.Invalid", "Only one computer name is expected", "WCP-5-0002", "Incorrect request protocol");
            return false;
        }

        if(machineNodes.length <1)
        {
            if(isvpLogger.isWarningEnabled())
                isvpLogger.warn("Computer name is missing in the request: " + Node.writeToString(requestNode, true));

            super.raiseSOAPFault("Client.Invalid", "Computer name is missing in the request", "WCP-5-0002", "Incorrect request protocol");
            return false;
        }

        machineName = Node.getData(machineNodes[0], "").trim();

        if(machineName.equals(""))
        {
            if(isvpLogger.isWarningEnabled())
                isvpLogger.warn("Computer name is missing in the request: " + Node.writeToString(requestNode, true));

            super.raiseSOAPFault("Client.Invalid", "Computer name is missing in the request", "WCP-5-0002", "Incorrect request protocol");
            return false;
        }

        int xmlStoreResp = 0;
        try
        {
            xmlStoreResp = getCollectionResp();
            int[] tuples = Find.match(xmlStoreResp, "?<tuple>");
            isvpFiles = new LinkedList();
            int index = 0;
            String name = "";
            String key = "";
            String isvpName = "";
            for(int i =0; i<tuples.length; i++)
            {
                name = Node.getAttribute(tuples[i], "name", "");
                if(name.equalsIgnoreCase(machineName))
                {
                    key = Node.getAttribute(tuples[i],"key", "");
                    if(!key.equals(""))
                    {
                        // key is "<registry>/<isvp file>/<computer>"; take the part between the slashes
                        isvpName = key.substring(new String(keyForISVPRegistry).length());
                        isvpName = isvpName.substring(1, isvpName.indexOf(name)-1);
                        isvpFiles.add(isvpName);
                    }
                }
            }

            getCNOfISVPs();
        }
        catch(Exception exception)
        {
            if(isvpLogger.isErrorEnabled())
                isvpLogger.error("Could not process the request", exception);

            super.raiseSOAPFault("Server.Exception", "Could not process the request", "WCP-5-0073", exception.getMessage());
            return false;
        }
        finally
        {
            Node.delete(xmlStoreResp);
        }
        return true;
    }

    void commit()
    {
        try
        {
            if(isvpFiles == null || isvpFiles.size() ==0)
                return;

            if(isvpCN == null)
                return;

            int tuple = 0;
            int old = 0;
            int isvp = 0;

            for(int i =0; i < isvpCN.length; i++)
            {
                if(isvpCN[i]!=null)
                {
                    tuple = document.createElement("tuple", responseNode);
                    old = document.createElement("old", tuple);
                    isvp = document.createElement("isvpackage", old);
                    document.createTextElement("cn", isvpCN[i], isvp);
                }
            }
        }
        catch(Exception exception)
        {
            if(isvpLogger.isErrorEnabled())
                isvpLogger.error("Could not append result to response", exception);

            super.raiseSOAPFault("Server.Exception", "Could not append result to response", "WCP-5-0073", exception.getMessage());
        }
    }

    private int getCollectionResp() throws Exception
    {
        int getCollectionReq = 0;

        try
        {
            getCollectionReq = connector.createSOAPMethod("http://schemas.cordys.com/1.0/xmlstore", "GetCollection");
            int folder = document.createTextElement("folder", keyForISVPRegistry, getCollectionReq);
            Node.setAttribute(folder, "recursive", "true");
            updateUserDetails(Node.getParent(getCollectionReq));
            int xmlResp = connector.sendAndWait(Node.getParent(getCollectionReq));

            if(Find.firstMatch(xmlResp,"?<SOAP:Fault>") > 0)
            {
                 String msg = Find.firstData(xmlResp, "?<errordescription>", "Could not get data from XML Store");
                 if(isvpLogger.isWarningEnabled())
                     isvpLogger.warn("Soap Fault while getting data from XML Store : " + Node.writeToString(xmlResp, true));
                 throw new Exception(msg);
            }

            return xmlResp;
        }
        finally
        {
            if(getCollectionReq != 0)
                Node.delete(Node.getParent(Node.getParent(getCollectionReq)));
        }
    }

    private void getCNOfISVPs() throws Exception
    {
        if(isvpFiles == null || isvpFiles.size() ==0)
            return;

        int index = 0;

        int ldapReq = 0;
        int ldapResp = 0;

        try
        {
            new com.valmeren.util.system.EIBProperties();

            String ldapRoot = EIBProperties.getProperty("ldap.root", "");

            if(ldapRoot.equals(""))
                return;

            ldapReq = connector.createSOAPMethod("http://schemas.cordys.com/1.0/ldap", "SearchLDAP");
            String filterAttribute = "";

            for(;index<isvpFiles.size(); index++)
            {
                if(!filterAttribute.equals(""))
                {
                    filterAttribute = "|(" + filterAttribute + ")(&(objectclass=groupOfNames)(member=cn=" + escapeFilterValue(String.valueOf(isvpFiles.get(index))) + ".isvp))";
                }
                else
                {
                    filterAttribute = "&(objectclass=groupOfNames)(member=cn=" + escapeFilterValue(String.valueOf(isvpFiles.get(index))) + ".isvp)";
                }
            }

            document.createTextElement("dn", ldapRoot, ldapReq);
            document.createTextElement("scope", "1", ldapReq);
            document.createTextElement("filter",filterAttribute, ldapReq);
            updateUserDetails(Node.getParent(ldapReq));
            ldapResp = connector.sendAndWait(Node.getParent(ldapReq));

            if(Find.firstMatch(ldapResp,"?<SOAP:Fault>") > 0)
            {
                String msg = Find.firstData(ldapResp, "?<errordescription>", "Could not get data from LDAP Processor");
                if(isvpLogger.isErrorEnabled())
                    isvpLogger.error("Soap Fault occurred while getting data from LDAP Processor: " + Node.writeToString(ldapResp, true));
                throw new Exception(msg);
            }

            int [] tuples = Find.match(ldapResp, "?<tuple><old><entry>");

            isvpCN = new String[index];

            for(int i =0; i < tuples.length; i++)
            {
                String dn = (Node.getAttribute(tuples[i], "dn", ""));
                isvpCN[i] = dn.substring(dn.indexOf("=")+1, dn.indexOf(","));
            }
        }
        finally
        {
            if(ldapReq != 0)
                Node.delete(Node.getParent(Node.getParent(ldapReq)));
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

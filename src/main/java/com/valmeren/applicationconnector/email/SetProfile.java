/*
 * Stores a user's mail profile for this service in LDAP through a two-phase method. prepare
 * derives the user's mapping DN, opens the "Email" connector, reads userId, mailId, password and
 * displayName from the request and encrypts the password. commit looks up the existing entry,
 * builds an Update request whose new entry carries the mapped user name, encrypted password and a
 * small profile XML, and writes a fault if the update answer holds one. The XML trees that commit
 * creates or receives are deleted in its finally block.
 */
package com.valmeren.applicationconnector.email;

import com.valmeren.connector.nom.Connector;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.EncryptProfile;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

public class SetProfile extends MailMethod
{

    /**
     * Set by initialize and prepare and read by commit.
     */
    private String sUserDN;
    private String sService;
    private String pUserMappingDN;
    private String sOrganization;
    private String sUserId;
    private String encryptedPassword;
    private String sMailId;
    private String sDisplayName;

    private Connector profileConnector;

    private void initialize() throws Exception
    {
        sUserDN = soapTransaction.getUserCredentials().getOrganizationalUser();
        sService = connector.getSOAPNode();
        sOrganization = connector.getOrganization();
        // The service's first RDN is prefixed to the user DN, e.g. service "cn=Mail,o=x" and user
        // "cn=user1,o=x" give "cn=Mail,cn=user1,o=x"; with no comma the prefix is empty and the
        // user DN is used as is.
        pUserMappingDN = sService.substring(0, sService.indexOf(",") + 1) + sUserDN;
        profileConnector = Connector.getInstance("Email");
        // The connector is opened here, in prepare, before commit sends any request through it.
        profileConnector.open();

    }

    boolean prepare()
    {
        int errorMessage;
        String sPassword = "";
        try
        {
            initialize();
            int requestNode = request.getXMLNode();
            sUserId = Find.firstData(requestNode, "fChild<userId>", "");
            sMailId = Find.firstData(requestNode, "fChild<mailId>", "");
            sPassword = Find.firstData(requestNode, "fChild<password>", "");
            sDisplayName = Find.firstData(requestNode, "fChild<displayName>", "");
            // Only user id and mail id are required; an empty password is still encrypted.
            if (sUserId.equals("") || sMailId.equals(""))
            {
                errorMessage = response.createSOAPFault("Server.NotImplemented",
                                                        "User Id, Password" + " and Mail Id are mandatory");
                Node.getDocument(errorMessage).createTextElement("errorcode", "WCP-5-0002",
                                                                 errorMessage);
                Node.getDocument(errorMessage).createTextElement("errordescription",
                                                                 "Incorrect request protocol",
                                                                 errorMessage);
                return false;
            }
            EncryptProfile encryptor = new EncryptProfile();
            // The user id given to the encryptor is the same value stored as busmappedusername in
            // commit.
            encryptedPassword = encryptor.encryptMessage(sPassword, sUserId);
            if (emailLogger.isDebugEnabled())
            {
                emailLogger.debug("Encryption of profile successful");
            }
            return true;
        }
        catch (SOAPFault sfe)
        {
            errorMessage = response.createSOAPFault(sfe.getFaultCode(),
                                                    "Error occured while encrypting the profile : "
                                                            + sfe.getFaultString());
            Node.getDocument(errorMessage).createTextElement("errorcode", "WCP-5-0048",
                                                             errorMessage);
            Node.getDocument(errorMessage).createTextElement("errordescription",
                                                             "Unable to encrypt the profile",
                                                             errorMessage);
            return false;
        }
        catch (Exception e)
        {
            // Failures other than SOAPFault, such as from initialize, produce a fault without
            // errorcode or errordescription elements.
            errorMessage = response.createSOAPFault("Error",
                                                    "Unable to get Anonymous Connector"
                                                            + e.getMessage());
            return false;
        }
    }

    void commit()
    {
        int getMethodNode = 0;
        int profileResponse = 0;
        int updateMethodNode = 0;
        int soapResponse = 0;
        try
        {

            /*
             * Get other details about the user
             */
            getMethodNode = profileConnector.createSOAPMethod(sOrganization,
                                                                  "http://schemas.cordys.com/1.0/ldap",
                                                                  "GetLDAPObject");

            Document getMethodDoc = Node.getDocument(getMethodNode);
            getMethodDoc.createTextElement("dn", pUserMappingDN, getMethodNode);
            // The lookup answer is only used below to carry the current tuple into the update.
            profileResponse = profileConnector.sendAndWait(Node.getRoot(getMethodNode));

            updateMethodNode = profileConnector.createSOAPMethod(sOrganization,
                                                                     "http://schemas.cordys.com/1.0/ldap",
                                                                     "Update");
            Document document = Node.getDocument(updateMethodNode);
            int tupleNode = document.createElement("tuple", updateMethodNode);
            int newNode = document.createElement("new", tupleNode);
            int entryNode = document.createElement("entry", newNode);
            Node.setAttribute(entryNode, "dn", pUserMappingDN);

            int cnNode = document.createElement("cn", entryNode);
            // Characters after a three-character prefix up to the first comma form the cn, e.g.
            // "cn=Mail,o=x" gives "Mail"; a service with no comma throws here and ends as
            // WCP-5-0049.
            document.createTextElement("String",
                                       sService.substring(3, sService.indexOf(",")),
                                       cnNode);
            int objectNode = document.createElement("objectclass", entryNode);
            document.createTextElement("string", "top", objectNode);
            document.createTextElement("string", "bususerprofile", objectNode);
            int serviceNode = document.createElement("service", entryNode);
            document.createTextElement("string", sService, serviceNode);
            int userNode = document.createElement("busmappedusername", entryNode);
            document.createTextElement("string", sUserId, userNode);
            int passwordNode = document.createElement("busmappeduserpassword", entryNode);
            document.createTextElement("string", encryptedPassword, passwordNode);
            int profileNode = document.createElement("profile", entryNode);

            // Mail id and display name are escaped before being concatenated into the profile XML
            // string.
            document.createTextElement("string",
                                       "<profile><mailId>" + escapeXml(sMailId) + "</mailId>"
                                               + "<displayName>" + escapeXml(sDisplayName)
                                               + "</displayName></profile>",
                                       profileNode);

            // When the lookup answered, its first tuple element is moved under the update tuple
            // beside the new entry.
            if (profileResponse > 0)
            {
                int oldNode = Find.firstElement(profileResponse, "?<tuple>");
                Node.appendToChildren(oldNode, tupleNode);
            }

            soapResponse = profileConnector.sendAndWait(Node.getRoot(updateMethodNode));
            // The update answer is searched for a SOAP fault element, since sendAndWait returns
            // the answer rather than throwing on it.
            int soapFault = Find.firstElement(soapResponse, "?<SOAP:Fault>");
            if (soapFault > 0)
            {
                int errorNode = response.createSOAPFault("Server.NotImplemented",
                                                         "Profile update failed");
                Node.getDocument(errorNode).createTextElement("errorcode", "WCP-5-0049",
                                                              errorNode);
                Node.getDocument(errorNode).createTextElement("errordescription",
                                                              "Unable to update the profile",
                                                              errorNode);
                // Returning here still runs finally, so the trees are freed on the fault path too.
                return;
            }
        }

        catch (Exception e)
        {
            int errorNode = response.createSOAPFault("Server.NotImplemented",
                                                     "Error occured while updating profile : "
                                                             + e.toString());
            Node.getDocument(errorNode).createTextElement("errorcode", "WCP-5-0049",
                                                          errorNode);
            Node.getDocument(errorNode).createTextElement("errordescription",
                                                          "Unable to update the profile", errorNode);
            return;
        }
        finally
        {
            // Each tree is deleted only if it was reached; zero means its step never ran.
            if (getMethodNode > 0)
            {
                Node.delete(Node.getRoot(getMethodNode));
            }
            if (profileResponse > 0)
            {
                Node.delete(Node.getRoot(profileResponse));
            }
            if (updateMethodNode > 0)
            {
                Node.delete(Node.getRoot(updateMethodNode));
            }
            if (soapResponse > 0)
            {
                Node.delete(Node.getRoot(soapResponse));
            }
        }
    }

    // Escapes XML markup characters so request values cannot alter the stored profile structure
    private static String escapeXml(String value)
    {
        // Null passes through unchanged; & is replaced first so the ampersands of later entities
        // are not escaped again, e.g. "a<b&c" gives "a&lt;b&amp;c".
        if (value == null)
        {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Left empty; no LDAP request is sent before commit, so there is nothing to roll back.
     */
    void abort()
    {

    }

}

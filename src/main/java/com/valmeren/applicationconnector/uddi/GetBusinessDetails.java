/*
 * Fetches the full business entities for every businesskey element in the request with one
 * get_businessDetail call. Each entity is serialized into a DOM element, turned into bytes and
 * loaded as a NOM tree. The tModelKey attributes in its category and identifier bags are then
 * replaced by the scheme names that UDDIProxyFactory knows for this inquiry URL. Each finished
 * tree is appended under its own tuple/old element of the response.
 */
package com.valmeren.applicationconnector.uddi;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.dom.DOMWriter;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.uddi4j.UDDIException;
import org.uddi4j.datatype.business.BusinessEntity;
import org.uddi4j.response.BusinessDetail;
import org.uddi4j.transport.TransportException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles the <code>GetBusinessDetailsRequest</code>
 */
class GetBusinessDetails extends UDDIRequestHandler {

    /**
     * The Logger that is used.
     */
    static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");

    /**
     * This method does the actual handling of this UDDI command.
     */
    void handle() throws UDDICallException
    {
        int[] businessKey = getKeys("businesskey");
        Vector keyVector = new Vector();

        // At least one businesskey element is required; an empty request fails before any UBR
        // call.
        if (businessKey.length < 1)          
        {
            throw new UDDICallException("Client.Invalid", "Missinng Businesskey");
        }
        for (int i = 0; i < businessKey.length; i++)
        {
            String businessKeyString = Node.getData(businessKey[i]);
            if (uddiLogger.isDebugEnabled()) {
                uddiLogger.debug("Getting the business details of " + businessKeyString);
            }
            // Keys are added in request order, and duplicates are sent as they are.
            keyVector.add(businessKeyString);
        }

        BusinessDetail bDetail = null;
        try
        {
            bDetail = getProxy().get_businessDetail(keyVector);

        }
        catch (UDDIException e)
        {
            // UDDI errors map to Server.Exception here, not to Client.Invalid as in the find
            // handlers.
            throw new UDDICallException("Server.Exception", e.getMessage());

        }
        catch (TransportException e)
        {
            throw new UDDICallException("Server.CommunicationFailure", "Unable to get Business details");
        }
        Vector bEntityVector = bDetail.getBusinessEntityVector();
        Enumeration beEnum = bEntityVector.elements();
        // The DOM document only serves as a factory for elements; the elements created from it are
        // never attached to it.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        Document doc = null;
        try
        {
            doc = factory.newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new UDDICallException("Server.Internal", e.getMessage());
        }

        while (beEnum.hasMoreElements())
        {
            // The tuple and old nodes are created before the entity is converted, so a failed load
            // still leaves an empty tuple in the response.
            int tupleNode = Node.createElement("tuple", response);
            int oldTagNode = Node.createElement("old", tupleNode);
            Element ele = doc.createElement("BusinessEntityDetails");
            BusinessEntity bEntity = (BusinessEntity) beEnum.nextElement();

            // The entity writes itself as a child of ele, so the loaded tree has
            // BusinessEntityDetails as its root.
            bEntity.saveToXML(ele);
            DOMWriter dWriter = new DOMWriter(ele);
            int bEntityDetails;
            try
            {
                // The DOM bytes are parsed into a NOM tree, so the NOM Find and Node helpers can
                // edit it.
                bEntityDetails = Util.getNomDocument().load(dWriter.getBytes());

                int[] categoryBagReference = Find.match(bEntityDetails, "?<categoryBag><keyedReference>");
                for (int i = 0; i < categoryBagReference.length; i++)
                {
                    // This looks up a name for the tModelKey; an empty result means the key is
                    // unknown, and the original key is kept.
                    String categorySchemeName = UDDIProxyFactory.getCategorySchemeName(getInquiryURL(), Node
                            .getAttribute(categoryBagReference[i], "tModelKey"));
                    if (!"".equals(categorySchemeName))
                    {
                        // For example, a keyedReference whose tModelKey maps to the name ISIC gets
                        // tModelKey set to ISIC, while an unmapped one keeps its key.
                        Node.setAttribute(categoryBagReference[i], "tModelKey", categorySchemeName);
                    }
                }
                int[] idetifierBagReference = Find.match(bEntityDetails, "?<identifierBag><keyedReference>");
                for (int i = 0; i < idetifierBagReference.length; i++)
                {
                    // The identifier bag follows the same rule, but uses the identifier scheme
                    // table instead of the category table.
                    String identifierSchemeName = UDDIProxyFactory.getIdentifierSchemeName(getInquiryURL(), Node
                            .getAttribute(idetifierBagReference[i], "tModelKey"));
                    if (!"".equals(identifierSchemeName))
                    {
                        Node.setAttribute(idetifierBagReference[i], "tModelKey", identifierSchemeName);
                    }
                }

                // The converted tree is placed under old, which ties its lifetime to the response.
                Node.appendToChildren(bEntityDetails, oldTagNode);
            }
            catch (XMLException e)
            {
                // Tuples already written for earlier entities stay in the response when this fault
                // is thrown.
                throw new UDDICallException("Server.Internal", e.getMessage());
            }
        }
    }
}

package com.valmeren.applicationconnector.uddi;

import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Handles the <code>GetCategoryListRequest</code>
 */
class GetCategoryList extends UDDIRequestHandler {

    /**
     * This method does the actual handling of this UDDI command. Here we are
     * retreving the Category privateFolder and category isv. First we check for
     * the category in privateFolder after that it will check in to Category
     * folder for a organizationFolder. If there is again fails then it will
     * check in to Category folder for a isvFolder. Then it will construct the
     * response and send the response depends upon the category.
     */
    void handle() throws UDDICallException
    {
        String categoryName = Node.getData(getKey("categoryname"));
        int xmlMethodResponse = 0;
        String privateFolder = getProxyInfo().privateCategoryLocation;
        // The private category folder is checked first, but only when one is configured. Otherwise
        // xmlMethodResponse stays 0 and the lookup falls through.
        if (privateFolder != null && !"".equals(privateFolder))
        {
            // The path uses a forward slash between folder and category name, like the other
            // store paths.
            xmlMethodResponse = Util.getData("/cordys/wcp/UDDI/Categories/" + privateFolder
                    + "/" + categoryName, "organization");
        }
        int categoryInfo = Find.firstMatch(xmlMethodResponse, "?<categoryInfo>");

        if (categoryInfo == 0)
        {
            Node.delete(Node.getRoot(xmlMethodResponse));
            // The second fallback is the shared category at organisation level.
            xmlMethodResponse = Util.getData("/cordys/wcp/UDDI/Categories/" + categoryName, "organization");
            categoryInfo = Find.firstMatch(xmlMethodResponse, "?<categoryInfo>");

            if (categoryInfo == 0)
            {
                Node.delete(Node.getRoot(xmlMethodResponse));
                // The last fallback is the ISV level. If the category is missing there as well,
                // the request fails with "not exists".
                xmlMethodResponse = Util.getData("/cordys/wcp/UDDI/Categories/" + categoryName, "isv");
                categoryInfo = Find.firstMatch(xmlMethodResponse, "?<categoryInfo>");
                if (categoryInfo == 0)
                {
                    Node.delete(Node.getRoot(xmlMethodResponse));
                    throw new UDDICallException("Client.Invalid", categoryName + " not exists");
                }
            }
        }
        int[] categories = Find.match(xmlMethodResponse, "?<categoryValue>");
        for (int i = 0; i < categories.length; i++)
        {
            // This sets the same tmodelkey on the response once per category value, and sets
            // nothing when there are none.
            Node.setAttribute(response, "tmodelkey", Node.getAttribute(categoryInfo, "tModelKey"));
            int tupleNode = Node.createElement("tuple", response);
            int oldTagNode = Node.createElement("old", tupleNode);
            int categoryNode = Node.createElement("category", oldTagNode);

            Node.createTextElement("isvalid", Node.getAttribute(categories[i], "isValid"), categoryNode);
            Node.createTextElement("keyname", Node.getAttribute(categories[i], "keyName"), categoryNode);
            Node.createTextElement("keyvalue", Node.getAttribute(categories[i], "keyValue"), categoryNode);
            Node.createTextElement("parent", Node.getAttribute(categories[i], "parentKeyValue"), categoryNode);

        }
        // The fetched document is always deleted once the tuples have been copied out.
        Node.delete(Node.getRoot(xmlMethodResponse));
    }
}

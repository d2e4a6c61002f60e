/*
 * Builds web pages or mobile source files from a wizard request held in an XML document. service
 * reads the request into static fields, loads templates from the install's resource folders, fills
 * their placeholders, and hands each result and its target path to ProcessRequest and
 * BusLookupParser. For the html user agent, request types 1 to 6 each choose a main-page builder,
 * and every type is followed by findHtmRequestTypeMethod for its find page. The midlet, wap1.1,
 * wap1.2 and i-mode agents go through wapRequestMethod instead. Nearly all working state lives in
 * static fields shared by these methods, so service is synchronized and each field must be set
 * before the helper that reads it runs.
 */
package com.valmeren.web.tools.wizard;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Every member is static and service is the only public method. The private methods are steps of
 * service and depend on the static fields it fills.
 */
public class WebRequestHandler
{

    /**
     * These strings are static so the private builders can read them without parameters. They keep
     * their values between calls, so a helper reads the previous request's value unless service
     * has assigned the field earlier in the same call.
     */
    private static String mobileWgtPath = "";
    private static String directoryPath = "";
    /**
     * Button markup for the main table, built by createButtonFields. For type 2 with aggregation,
     * the related tables' buttons are appended. Type 2, 4 and 6 pages insert it for their
     * buttonfields or buttonfields1 token.
     */
    private static String firstButtonFields = "";
    /**
     * Filled from EIBProperties on every call. The html and mobile template folders below and the
     * output folders built in getParameters and the mobile branch are derived from these.
     */
    private static String cordysInstallDirectory = "";
    private static String cordysWebDirectory = "";
    /**
     * The install directory plus WCP, resource and html. type{N}.xml, find.xml and every .wgt for
     * html pages are read from here.
     */
    private static String htmlWgtPath = "";
    /**
     * The fourth comma-separated part of the request's path. It becomes the output file name with
     * .htm, .java or .asp added.
     */
    private static String file = "";
    /**
     * The first three comma-separated path parts joined with the platform separator. It is
     * appended to each output folder and, with slashes normalised, fills the directory token in
     * html pages.
     */
    private static String directory = "";
    /**
     * The request's type as text, for example "3". It names the type{N}.xml and type{N}.wgt
     * templates, chooses the switch case, and selects the branches in
     * prepareStringForRelatedTables.
     */
    private static String requestType = "";
    /**
     * The template file name for the page being generated. getParameters sets it for html pages,
     * and the mobile branch sets it for request types 1 and 2.
     */
    private static String readFile = "";
    /**
     * The text process.create returns. The value "exist" stops the request with "file already
     * exist".
     */
    private static String status = "";
    private static String fileName = "";
    /**
     * The request's ua value. It is compared case-insensitively with html, midlet, wap1.1, wap1.2
     * and i-mode.
     */
    private static String userAgentValue = "";
    /**
     * fieldsString and buttonsString are scratch strings for the related-table loops.
     * buttonsString is also what type 3 and type 4 pages insert for their buttonfields or
     * buttonfields2 token, so those cases clear it before they loop.
     */
    private static String fieldsString = "";
    private static String buttonsString = "";
    /**
     * The request's overwrite value, passed unchanged to each process.create call.
     */
    private static String overwriteValue = "";
    /**
     * The field markup for type 3 to 6 main pages, plus the related-table markup for types 3 and
     * 4. Their page builders read these fields directly instead of taking them as arguments.
     */
    private static String type3String = "";
    private static String type3RelatedString = "";
    private static String type5String = "";
    private static String type6String = "";
    private static String type4String = "";
    /**
     * The request's tablename text. It is passed to the field and tab builders and to
     * lookupProcess as the main table name.
     */
    private static String tableNameValue = "";
    /**
     * The lookup string that every html builder reads directly for its lookup token. Each case
     * sets it for the main page, then reassigns it for the find page after the main page has been
     * produced.
     */
    private static String finalLookup = "";
    private static String type4RelatedString = "";
    /**
     * The midlet names and descriptions tokens. Each is a comma-joined list of quoted values; for
     * fields A and B the names token is "A","B".
     */
    private static String midletElementString = "";
    private static String descriptionString = "";
    private static String namesElementString = "";
    /**
     * The third path part in lower case, and the fourth path part. wapRequestMethod uses them for
     * the package and classname tokens.
     */
    private static String packageToken = "";
    private static String className = "";
    /**
     * The file.separator system property, used in every path this class builds.
     */
    private static String pathSeparator = "";


    /**
     * A flat list of the text of every grandchild of the first enterfields element. The html
     * builders read it in groups of six per field; the midlet and wap loops read it in pairs.
     */
    private static Vector firstElementValues;
    /**
     * collectFieldValues replaces this with a new Vector on each call and also returns it. A
     * caller that keeps the returned list is therefore unaffected by later calls.
     */
    private static Vector fieldNameValues;

    /**
     * Results of the last main-page and find-page build. Each html builder assigns mainStatus and
     * also returns it.
     */
    private static boolean mainStatus;
    private static boolean findStatus;
    /**
     * True only when the tablename element's type attribute equals aggregation exactly. It is
     * consulted only in request type 2.
     */
    private static boolean aggregation;
    /**
     * True when the navigatable element has data. getParameters then picks type{N}navigatable.wgt
     * instead of type{N}.wgt.
     */
    private static boolean webSessionExists;

    /**
     * Node handles for the main, related and find zoomlist elements of the request. Their child
     * counts decide whether a page's fields go through lookupProcess or are used as built.
     */
    private static int zoomlistMain;
    private static int zoomlistRelated;
    private static int zoomlistFind;
    private static int noofZoomChilds;
    private static int noofRelatedZoomChilds;
    private static int noofFindZoomChilds;
    /**
     * Handles to the loaded type{N}.xml and find.xml. Every template snippet is found by matching
     * a pattern under one of these.
     */
    private static int nodePtr = 0;
    private static int findPtr = 0;
    /**
     * A loop counter shared by several helpers and by service. A method looping on it must not
     * call another method that also loops on it from inside that loop.
     */
    private static int i;
    /**
     * The numeric form of requestType used by the html switch.
     */
    private static int type;
    /**
     * Shared helper instances used for file creation and template filling (process) and for
     * placeholder replacement, lookups and final output (lookup).
     */
    public static ProcessRequest process = new ProcessRequest();
    public static BusLookupParser lookup = new BusLookupParser();
    static CordysLogger wizardLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Gateway.Tools");


    //START METHOD SERVICE
    public static synchronized String service(int soapdoc) throws Exception
    {

        // Only types 1 and 2 keep their main-page strings local and pass them to their builders;
        // types 3 to 6 use the static fields above.
        String type1String = "";
        String type2String = "";
        String firstFields = "";
        String secondFields = "";
        String putInputBox = "";
        String wapElementString = "";
        String setParameterValue = "";
        String pattern = "";
        String name = "";
        String hostName = "";
        String relatedTableString = "";
        String insertDescString = "";
        String insertString = "";
        String findZoomString = "";
        String subHead = "";
        String mainLookup = "";
        String relatedLookup = "";
        String webSessionValue = "";
        String length = "";
        String findInputBox = "";


        // finalVector receives the result of prepareStringForRelatedTables, whose layout differs
        // between type 2 and types 5 and 6.
        Vector finalVector = new Vector();
        Vector getElements = new Vector();
        // paramValues holds four entries per setparameter child: name, escaped value, maximum
        // length or null, and alignment.
        Vector paramValues = new Vector();
        // subHeadNames has one entry per tabledetails element. fieldNames and
        // zoomlistRelatedmatches are read by the same index, so the three must stay in the same
        // order.
        Vector subHeadNames = new Vector();
        Vector lookupVector = new Vector();
        Vector findLookupVector = new Vector();
        Vector relatedVector = new Vector();

        int fieldNames[] = null;
        int zoomlistRelatedmatches[] = null;

        //START GETTING COMPUTERNAME
        try
        {
            // The host name is resolved before the request is examined, so a failure here aborts
            // every request, not only hostname requests.
            InetAddress add = InetAddress.getLocalHost();
            hostName = add.getHostName();
        }
        catch (Exception e)
        {
            throw new Exception("Error at getting hostname :" + e.getMessage());
        }

        // START GETTING EACH ROOTNAME
        int root = Find.first(soapdoc, "hostname");

        //START GETTING NAME
        String rootName = Node.getName(root);

        //START COMPARING NAMES
        if (rootName != null && rootName.equalsIgnoreCase("hostname"))
        {
            // A hostname request is answered at this point, and nothing else in the document is
            // read or written.
            return "<hostname>" + hostName + "</hostname>";
        }

        // Everything read from the request is inside this try. A missing element, a path with
        // fewer than four parts, or a bad datatype surfaces as "Error at parsing and getting
        // values" followed by the cause's message.
        try
        {
            //START GETTING PATHSEPARATOR
            pathSeparator = System.getProperty("file.separator");

            //START GETTING VALUES

            //start getting overwrite from SOAP document
            int overwrite = Find.first(soapdoc, "overwrite");
            // The overwrite flag is not interpreted here; it is forwarded to process.create with
            // each output file.
            overwriteValue = Node.getData(overwrite);

            //START GETTING UA
            int useragent = Find.first(soapdoc, "ua");
            userAgentValue = Node.getData(useragent);

            //START GETTING TABLENAME
            int tablename = Find.first(soapdoc, "tablename");
            tableNameValue = Node.getData(tablename);

            //start checking whether navigatable exists or not
            int webSession = Find.first(soapdoc, "navigatable");
            // Only null data counts as absent. An empty navigatable element still sets
            // webSessionExists when its data is not null.
            webSessionValue = Node.getData(webSession);

            if (webSessionValue == null)
            {
                webSessionExists = false;
            }

            else
            {
                webSessionExists = true;
            }


            //START GETTING TYPE OF PAGES(AGGREGATION OR NOT)
            String aggr = Node.getAttribute(tablename, "type");
            if (aggr != null)
            {
                // The comparison is case-sensitive, so Aggregation or AGGREGATION leave
                // aggregation false.
                aggregation = new Boolean(aggr.equals("aggregation")).booleanValue();

            }
            else
            {
                aggregation = false;
            }

            //START GETTING REQUESTTYPE(TYPE )
            int tag = Find.first(soapdoc, "name");
            // The name element carries the request type, which drives template choice and the html
            // switch below.
            requestType = Node.getData(tag);
            if (wizardLogger.isInfoEnabled())
            {
                wizardLogger.info("The Soap Document sent by Wizard is of Type" + requestType);
            }
            //START GETTING PATH,PROCESS,CLASSNAME
            int path = Find.first(soapdoc, "path");
            // The path is expected as four comma-separated parts: three folders and a file name.
            String pathValue = Node.getData(path);


            //START TOKENIZING THE PATH WITH SEPARATED BY COMMAS

            StringTokenizer tokenizer = new StringTokenizer(pathValue, ",");
            Vector fileVector = new Vector();


            String token = "";

            //START ADDING TOKENS TO THE FILEVECTOR
            while (tokenizer.hasMoreTokens())
            {
                token = tokenizer.nextToken();
                fileVector.add(token);
            }

            // For a path "a,b,c,Orders" on a system using slashes, directory becomes a/b/c,
            // packageToken becomes c, and file and className become Orders.
            directory = fileVector.elementAt(0) + pathSeparator + fileVector.elementAt(1) + pathSeparator + fileVector.elementAt(2);
            packageToken = fileVector.elementAt(2).toString().toLowerCase();
            className = (String) fileVector.elementAt(3);
            file = (String) fileVector.elementAt(3);

            // The combined relative path is checked before any folder or file is touched, and the
            // request fails if it climbs above its base.
            if (!staysWithinBase(directory + pathSeparator + file))
            {
                throw new Exception("Invalid path :" + pathValue);
            }


            //START GETTING PARAMETER VALUES
            int setparameter = Find.first(soapdoc, "setparameter");

            //START GETTING ITS FIRST CHILD
            int paramFieldChildNode = Node.getFirstChild(setparameter);

            //START ADDING FIELDVALUES TO PARAMVALUES
            while (paramFieldChildNode != 0)
            {
                // Each setparameter child adds exactly four entries, so later loops can step by
                // four and read offsets 0 to 3.
                String nodeName = Node.getName(paramFieldChildNode);
                paramValues.addElement(nodeName);

                // The value is wrapped by getEscapedValue before storage, so setParameterValue and
                // the find page receive the wrapped form.
                String nodeValue = getEscapedValue(Node.getData(paramFieldChildNode));
                paramValues.addElement(nodeValue);

                String datatypeValue = Node.getAttribute(paramFieldChildNode, "datatype");

                //START GETTING DATATYPE(EG.varchar(4))
                if (datatypeValue.indexOf("(") > 0)
                {
                    length = datatypeValue.substring(datatypeValue.indexOf("(") + 1, datatypeValue.indexOf(")"));
                    paramValues.addElement(length);
                }

                else
                {
                    // A null is stored when there is no length, to keep the group at four entries.
                    // The find input box then drops its maxLength attribute.
                    paramValues.addElement(null);
                }

                String alignValue = Node.getAttribute(paramFieldChildNode, "align");
                paramValues.addElement(alignValue);
                paramFieldChildNode = Node.getNextSibling(paramFieldChildNode);

            }

            //START ADDING SETPARAMETER VALUES TO INSERTSTRING
            for (i = 0; i < paramValues.size(); )
            {
                // For name id and stored value <![CDATA[7]]>, this produces
                // <id><![CDATA[7]]></id>.
                insertString = "<" + paramValues.elementAt(i) + ">" + paramValues.elementAt(i + 1) + "<" + "/" + paramValues.elementAt(i) + ">";
                setParameterValue = setParameterValue + insertString;
                i = i + 4;
            }


            //START GETTING VALUES OF ENTERFIELDS
            int[] enterfields = Find.match(soapdoc, "<soapdoc><request><type><enterfields>");
            firstElementValues = collectFieldValues(soapdoc, 0, enterfields);


            //START GETTING ZOOMLIST
            zoomlistMain = Find.firstMatch(soapdoc, "<soapdoc><request><type><zoomlist>");

            //START GETTING NO.OF CHILDS IN SUBLINK
            noofZoomChilds = Node.getNumChildren(zoomlistMain);

            //START GETTING OF ZOOMLIST FROM RELATED TABLES
            zoomlistRelatedmatches = Find.match(soapdoc, "<soapdoc><request><type><relatedtables><tabledetails><zoomlist>");

            //START GETTING ZOOMLIST FROM FIND
            zoomlistFind = Find.firstMatch(soapdoc, "<soapdoc><request><find><zoomlist>");

            //START GETTING NO.OF CHILDS IN SUBLIST FROM FIND
            noofFindZoomChilds = Node.getNumChildren(zoomlistFind);

            //START GETTING VALUES FOR MIDLET AND WAP FROM SOAPDOC
            if (!userAgentValue.equalsIgnoreCase("html"))
            {

                if (userAgentValue.equalsIgnoreCase("midlet"))
                {

                    // This loop steps by two, taking each entry and the one after it as a name and
                    // its description.
                    for (int i = 0; i < firstElementValues.size(); i = i + 2)
                    {
                        insertString = (String) firstElementValues.elementAt(i);
                        insertDescString = (String) firstElementValues.elementAt(i + 1);

                        // The first pair starts each list without a leading comma. Later pairs add
                        // a comma before their quoted values.
                        if (i == 0)
                        {
                            namesElementString = "\"" + insertString + "\"";
                            descriptionString = "\"" + insertDescString + "\"";
                        }

                        else
                        {
                            namesElementString = namesElementString + "," + "\"" + insertString + "\"";
                            descriptionString = descriptionString + "," + "\"" + insertDescString + "\"";
                        }

                    }

                }

                else
                {

                    //ADD VALUES FROM FIRSTELEMENTVALUES VECTOR TO THE INSERTSTRING
                    for (int i = 0; i < firstElementValues.size(); i = i + 2)
                    {
                        // Each pair becomes one element with field and desc children. All elements
                        // are wrapped in a single enterfields element once the loop ends.
                        insertString = "<element>" + "<field>" + firstElementValues.elementAt(i) + "</field>" + "<desc>" + firstElementValues.elementAt(i + 1) + "</desc>" + "</element>";
                        wapElementString = wapElementString + insertString;
                    }
                    wapElementString = "<enterfields>" + wapElementString + "</enterfields>";
                }
            }
            //START GETTING VALUES FROM TABLEDETAILS TAG
            int[] tabledetails = Find.match(soapdoc, "<soapdoc><request><type><relatedtables><tabledetails>");

            // The data of each tabledetails element's first child becomes that related table's
            // heading name.
            for (int i = 0; i < tabledetails.length; i++)
            {
                int subhead3 = Node.getFirstChild(tabledetails[i]);
                name = Node.getData(subhead3);
                subHeadNames.addElement(name);
            }

            //START GETTING VALUES FROM FIELDNAMES
            fieldNames = Find.match(soapdoc, "<soapdoc><request><type><relatedtables><tabledetails><fieldnames>");


        }
        //START CATCH EXCEPTION
        catch (Exception ex)
        {
            throw new Exception("Error at parsing and getting values :" + ex.getMessage());
        }

        //START GETTING KEY VALUES
        try
        {
            // Both directories come from EIBProperties. A missing value aborts the request with
            // "Error at getting Key".
            cordysWebDirectory = EIBProperties.getWebDir();
            cordysInstallDirectory = EIBProperties.getInstallDir();

            if (cordysWebDirectory == null || cordysInstallDirectory == null)
            {
                throw new Exception("Key does not found");
            }

            // Mobile templates come from the mobile resource folder and html templates from the
            // html one, both under the install directory.
            mobileWgtPath = cordysInstallDirectory + pathSeparator + "WCP" + pathSeparator + "resource" + pathSeparator + "mobile";

            htmlWgtPath = cordysInstallDirectory + pathSeparator + "WCP" + pathSeparator + "resource" + pathSeparator + "html";

        }

        //START CATCH EXCEPTION
        catch (Exception ex)
        {
            throw new Exception("Error at getting Key" + ex.getMessage());
        }

        //START CREATING DOCUMENT TO LOAD FROM THE PATH USING LOADER
        Document finddoc = new Document();
        try
        {
            // find.xml is loaded for every user agent. Its enterfields template is used to build
            // the find page's input boxes.
            findPtr = finddoc.load(htmlWgtPath + pathSeparator + "find.xml");

            //START PREPARING FINDINPUTBOX
            int ptr = Find.firstMatch(findPtr, "<find><enterfields>");
            for (i = 0; i < paramValues.size(); )
            {
                findInputBox = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false).trim(), "_fieldname", (String) paramValues.elementAt(i));
                // Without a length, the whole maxLength="_datatype" attribute is removed rather
                // than left with its marker.
                if (((String) paramValues.elementAt(i + 2)) == null)
                {
                    findInputBox = lookup.findReplace(findInputBox, "maxLength=\"_datatype\"", "");
                }
                else
                {
                    findInputBox = lookup.findReplace(findInputBox, "_datatype", (String) paramValues.elementAt(i + 2));
                }
                findInputBox = lookup.findReplace(findInputBox, "_align", (String) paramValues.elementAt(i + 3));
                putInputBox = putInputBox + findInputBox;
                i = i + 4;
            }


            //START CREATING DOCUMENT TO LOAD PATH OF TYPE.XML
            Document doc = new Document();
            // The template for request type 2, for example, is type2.xml in the html resource
            // folder. It is loaded whatever the user agent.
            String typeOfXml = "type" + requestType + ".xml";


            nodePtr = doc.load(htmlWgtPath + pathSeparator + typeOfXml);
        }


        catch (XMLException e)
        {
            // Only XMLException is rewrapped here. Other failures while loading propagate with
            // their own message.
            throw new Exception("Invalid xml format :" + e.getMessage());

        }


        //USER AGENT START
        if (userAgentValue.equalsIgnoreCase("html"))
        {

            //START CONVERTING REQ TYPE TO INT
            if (requestType.equals("1"))
            {
                type = 1;
            }

            else if (requestType.equals("2"))
            {
                type = 2;
            }

            else if (requestType.equals("3"))
            {
                type = 3;
            }

            else if (requestType.equals("4"))
            {
                type = 4;
            }

            else if (requestType.equals("5"))
            {
                type = 5;
            }

            else if (requestType.equals("6"))
            {
                type = 6;
            }

            //START SWITCH
            switch (type)
            {

                //START CASE TYPE1
                case 1:{

                    //GET PARAMETERS FROM GETPARAMETER METHOD
                    getElements = getParameters(webSessionExists);

                    //IF ALREADY FILE EXISTS THROW EXCEPTION
                    if (((String) getElements.elementAt(3)).equals("exist"))
                    {
                        throw new Exception("file already exist");
                    }

                    //START GETTING FIRSTFIELDS
                    pattern = "<type1><enterfields>";
                    // Type 1 builds its fields with getFirstFields, which also fills each field's
                    // description marker.
                    firstFields = getFirstFields(nodePtr, pattern, firstElementValues);

                    //START CHECKING IF NO OF ZOOMLIST CHILDS =0
                    if (noofZoomChilds != 0)
                    {
                        // lookupProcess returns a Vector whose entry 0 is the field markup with
                        // lookups applied and entry 1 is the lookup string.
                        lookupVector = getMainZoomParameters(zoomlistMain, firstFields, noofZoomChilds, nodePtr, firstElementValues);
                        type1String = (String) lookupVector.elementAt(0);
                        finalLookup = (String) lookupVector.elementAt(1);
                    }

                    //START IF NO OF ZOOMLIST CHILDS =0,THEN ASSIGN FIRSTFIELDS TO TYPE1STRING
                    else
                    {
                        type1String = firstFields;
                    }
                    //CREATE HTML PAGE FOR WITH HTM METHOD FOR TYPE1
                    mainStatus = htmRequestType1Method(soapdoc, getElements, userAgentValue, type1String);

                    //START CHECKING IF NOOF ZOOMLISTFIND CHILDS !=0 THEN GET PARAMETERS FROM LOOKUP PROCESS
                    if (noofFindZoomChilds != 0)
                    {
                        // getFindZoomParameters returns the find inputs with lookups at entry 0
                        // and the find page's lookup string at entry 1.
                        findLookupVector = getFindZoomParameters(zoomlistFind, putInputBox, findPtr);
                        findZoomString = (String) findLookupVector.elementAt(0);
                        finalLookup = (String) findLookupVector.elementAt(1);
                    }

                    //IF NO FINDZOOM CHILDS ASSIGN PUTINPUTBOX TO FINDZOOMSTRING
                    else
                    {
                        findZoomString = putInputBox;
                        // Without find zoom children, the find page gets the plain input boxes and
                        // an empty lookup.
                        finalLookup = "";
                    }

                    String findReadFile = "find.wgt";


                    //HTM REQUEST TYPE FOR FIND
                    findStatus = findHtmRequestTypeMethod(soapdoc, getElements, findReadFile, findZoomString, userAgentValue, finalLookup, setParameterValue);

                    // Success is reported only when both the main page and the find page report
                    // true. Otherwise the case throws.
                    if (mainStatus == true && findStatus == true)
                    {
                        if (wizardLogger.isDebugEnabled())
                        {
                            wizardLogger.debug("Page successfully generated");
                        }
                        return "<return><status>1</status><detail>Page successfully generated</detail></return>";
                    }
                    throw new Exception("Type1 Page is not generated");
                }


                //START CASE TYPE2
                case 2:{
                    getElements = getParameters(webSessionExists);

                    if (((String) getElements.elementAt(3)).equals("exist"))
                    {
                        throw new Exception("file already exist");
                    }

                    //START CONDITION FOR AGGREGATION
                    if (aggregation == true)
                    {
                        pattern = "<type2><buttonfields>";
                        firstButtonFields = createButtonFields(nodePtr, pattern, firstElementValues);
                        pattern = "<type2><enterfields>";
                        secondFields = getSecondFields(nodePtr, pattern, firstElementValues, tableNameValue, false);
                        // For type 2, finalVector holds one lookup string per related table that
                        // has zoom children, then all related fields, then all related buttons.
                        finalVector = prepareStringForRelatedTables(requestType, soapdoc, subHeadNames, fieldNames, zoomlistRelatedmatches, tableNameValue, nodePtr);

                        if (noofZoomChilds != 0)
                        {
                            // For three related tables where two have zoom children, the size is 4
                            // and relatedCount is 2. Entries 0 and 1 are lookups, entry 2 is
                            // fields and entry 3 is buttons.
                            int relatedCount = finalVector.size() - 2;
                            String lookupString = "";
                            for (int k = 0; k < relatedCount; k++)
                            {
                                lookupString = lookupString + (String) finalVector.elementAt(k);
                            }
                            String relatedSecondFields = (String) finalVector.elementAt(relatedCount);
                            secondFields = secondFields + relatedSecondFields;

                            String relatedFirstButtonFields = (String) finalVector.elementAt(relatedCount + 1);
                            firstButtonFields = firstButtonFields + relatedFirstButtonFields;
                            // The main lookup runs over secondFields after the related fields have
                            // been appended, so it sees the combined markup.
                            lookupVector = getMainZoomParameters(zoomlistMain, secondFields, noofZoomChilds, nodePtr, firstElementValues);
                            type2String = (String) lookupVector.elementAt(0);
                            finalLookup = (String) lookupVector.elementAt(1);
                            // The related tables' lookup strings follow the main lookup in
                            // finalLookup.
                            finalLookup = finalLookup + lookupString;
                        }

                        else
                        {
                            // Without main zoom children, the related lookup strings at the front
                            // of finalVector are not used, and only the last two entries are
                            // taken.
                            String relatedFirstButtonFields = (String) finalVector.elementAt(finalVector.size() - 1);
                            firstButtonFields = firstButtonFields + relatedFirstButtonFields;
                            String relatedSecondFields = (String) finalVector.elementAt(finalVector.size() - 2);
                            secondFields = secondFields + relatedSecondFields;
                            type2String = secondFields;
                        }
                    }

                    //ELSE CASE NOT AGGREGATION
                    else
                    {
                        // Without aggregation, only the main table's fields and buttons are used,
                        // and related tables are ignored for type 2.
                        pattern = "<type2><buttonfields>";
                        firstButtonFields = createButtonFields(nodePtr, pattern, firstElementValues);
                        pattern = "<type2><enterfields>";
                        secondFields = getSecondFields(nodePtr, pattern, firstElementValues, tableNameValue, false);

                        if (noofZoomChilds != 0)
                        {
                            lookupVector = getMainZoomParameters(zoomlistMain, secondFields, noofZoomChilds, nodePtr, firstElementValues);
                            type2String = (String) lookupVector.elementAt(0);
                            finalLookup = (String) lookupVector.elementAt(1);
                        }

                        else
                        {
                            type2String = secondFields;
                        }
                    }
                    //START CREATING HTML PAGE FOR TYPE2 FOR MAIN
                    mainStatus = htmRequestType2Method(soapdoc, getElements, userAgentValue, type2String);


                    //START FIND FOR TYPE2
                    if (noofFindZoomChilds != 0)
                    {
                        findLookupVector = getFindZoomParameters(zoomlistFind, putInputBox, findPtr);
                        findZoomString = (String) findLookupVector.elementAt(0);
                        finalLookup = (String) findLookupVector.elementAt(1);
                    }

                    else
                    {
                        findZoomString = putInputBox;
                        finalLookup = "";
                    }

                    String findReadFile = "find.wgt";

                    findStatus = findHtmRequestTypeMethod(soapdoc, getElements, findReadFile, findZoomString, userAgentValue, finalLookup, setParameterValue);

                    if (mainStatus == true && findStatus == true)
                    {
                        if (wizardLogger.isDebugEnabled())
                        {
                            wizardLogger.debug("Page successfully generated");
                        }
                        return "<return><status>1</status><detail>Page successfully generated</detail></return>";
                    }
                    throw new Exception("Type2 page is not generated");
                }

                //START CASE TYPE3
                case 3:{

                    // Type 3 takes its main fields from getFirstFields and its related tables from
                    // the loop below, not from prepareStringForRelatedTables.
                    getElements = getParameters(webSessionExists);

                    if (((String) getElements.elementAt(3)).equals("exist"))
                    {
                        throw new Exception("file already exist");
                    }
                    pattern = "<type3><enterfields>";
                    firstFields = getFirstFields(nodePtr, pattern, firstElementValues);

                    if (noofZoomChilds != 0)
                    {
                        lookupVector = getMainZoomParameters(zoomlistMain, firstFields, noofZoomChilds, nodePtr, firstElementValues);

                        type3String = (String) lookupVector.elementAt(0);
                        mainLookup = (String) lookupVector.elementAt(1);
                    }

                    else
                    {
                        type3String = firstFields;
                    }

                    //PREPARE STRING FOR RELATEDTABLES FOR TYPE3
                    type3RelatedString = "";
                    buttonsString = "";
                    for (int i = 0; i < subHeadNames.size(); i++)
                    {
                        subHead = (String) subHeadNames.elementAt(i);
                        // Each related table's field values are read from the fieldnames element
                        // at the same index as its heading.
                        fieldNameValues = collectFieldValues(soapdoc, i, fieldNames);
                        pattern = "<type3><fieldnames>";
                        fieldsString = getSecondFields(nodePtr, pattern, fieldNameValues, tableNameValue, false);
                        pattern = "<type3><buttonfields>";
                        buttonsString = buttonsString + createButtonFields(nodePtr, pattern, fieldNameValues);
                        // A related table with no zoom children contributes its fields as built.
                        // Otherwise its fields pass through lookupProcess and its lookup string is
                        // collected.
                        int childs = Node.getNumChildren(zoomlistRelatedmatches[i]);

                        //START CHECKING NOOFCHILDS=0?
                        if (childs == 0)
                        {
                            type3RelatedString = type3RelatedString + fieldsString;
                        }

                        //ELSE NOOFCHILDS !=0, GET THE FIELDS WITH THEIR SUBLINKS FROM THE LOOKUP PROCESS
                        else
                        {
                            int noofChilds = childs;
                            int firstNodeptr1 = Node.getFirstChild(zoomlistRelatedmatches[i]);
                            int[] zoomFieldsRelated = new int[Node.getNumChildren(zoomlistRelatedmatches[i])];
                            Vector zoomFieldChildsRelated[] = new Vector[Node.getNumChildren(zoomlistRelatedmatches[i])];
                            // The heading name is passed where the main-table cases pass
                            // tableNameValue, and the related zoomlist count is passed as a size.
                            lookupVector = lookup.lookupProcess(true, false, requestType, false, fieldsString, subHead, 0, zoomlistRelatedmatches.length, noofChilds, zoomlistRelatedmatches[i], firstNodeptr1, zoomFieldChildsRelated, zoomFieldsRelated, nodePtr, fieldNameValues);

                            type3RelatedString = type3RelatedString + (String) lookupVector.elementAt(0);
                            relatedLookup = relatedLookup + (String) lookupVector.elementAt(1);
                        }
                    }
                    // The main page's lookup is the main table's lookup followed by all related
                    // ones.
                    finalLookup = mainLookup + relatedLookup;

                    //START CREATING HTML PAGE FOR TYPE3 FOR MAIN
                    mainStatus = htmRequestType3Method(soapdoc, getElements, userAgentValue);

                    //START FIND FOR TYPE3
                    if (noofFindZoomChilds != 0)
                    {
                        findLookupVector = getFindZoomParameters(zoomlistFind, putInputBox, findPtr);
                        findZoomString = (String) findLookupVector.elementAt(0);
                        finalLookup = (String) findLookupVector.elementAt(1);
                    }

                    else
                    {
                        findZoomString = putInputBox;
                        finalLookup = "";
                    }

                    String findReadFile = "find.wgt";
                    findStatus = findHtmRequestTypeMethod(soapdoc, getElements, findReadFile, findZoomString, userAgentValue, finalLookup, setParameterValue);

                    if (mainStatus == true && findStatus == true)
                    {
                        if (wizardLogger.isDebugEnabled())
                        {
                            wizardLogger.debug("Page successfully generated");
                        }
                        return "<return><status>1</status><detail>Page successfully generated</detail></return>";
                    }
                    throw new Exception("Type3 Page is not generated");
                }

                //START CASE TYPE4
                case 4:{
                    // Type 4 follows type 3, except that its main fields come from getSecondFields
                    // and it also builds main-table buttons.
                    getElements = getParameters(webSessionExists);
                    if (((String) getElements.elementAt(3)).equals("exist"))
                    {
                        throw new Exception("file already exist");
                    }

                    //PREPARE STRING FOR BUTTONFIELDS FOR TYPE4
                    pattern = "<type4><buttonfields>";
                    // These are the main-table buttons for the buttonfields1 token. The related
                    // tables' buttons go to buttonfields2 through buttonsString.
                    firstButtonFields = createButtonFields(nodePtr, pattern, firstElementValues);
                    //PREPARE STRING FOR MAINFIELDS FOR TYPE4
                    pattern = "<type4><enterfields>";
                    firstFields = getSecondFields(nodePtr, pattern, firstElementValues, tableNameValue, false);

                    if (noofZoomChilds != 0)
                    {
                        lookupVector = getMainZoomParameters(zoomlistMain, firstFields, noofZoomChilds, nodePtr, firstElementValues);
                        type4String = (String) lookupVector.elementAt(0);
                        mainLookup = (String) lookupVector.elementAt(1);
                    }

                    else
                    {
                        type4String = firstFields;
                    }

                    //PREPARE STRING FOR RELATEDTABLES FOR TYPE4
                    type4RelatedString = "";
                    buttonsString = "";
                    for (int i = 0; i < subHeadNames.size(); i++)
                    {
                        subHead = (String) subHeadNames.elementAt(i);
                        fieldNameValues = collectFieldValues(soapdoc, i, fieldNames);
                        pattern = "<type4><fieldnames>";
                        fieldsString = getSecondFields(nodePtr, pattern, fieldNameValues, tableNameValue, false);
                        pattern = "<type4><buttonfields>";
                        buttonsString = buttonsString + createButtonFields(nodePtr, pattern, fieldNameValues);
                        int childs = Node.getNumChildren(zoomlistRelatedmatches[i]);

                        if (childs == 0)
                        {
                            type4RelatedString = type4RelatedString + fieldsString;
                        }

                        else
                        {
                            int noofChilds = childs;
                            int firstNodeptr1 = Node.getFirstChild(zoomlistRelatedmatches[i]);
                            int[] zoomFieldsRelated = new int[Node.getNumChildren(zoomlistRelatedmatches[i])];
                            Vector zoomFieldChildsRelated[] = new Vector[Node.getNumChildren(zoomlistRelatedmatches[i])];
                            lookupVector = lookup.lookupProcess(true, false, requestType, false, fieldsString, subHead, 0, zoomlistRelatedmatches.length, noofChilds, zoomlistRelatedmatches[i], firstNodeptr1, zoomFieldChildsRelated, zoomFieldsRelated, nodePtr, fieldNameValues);

                            type4RelatedString = type4RelatedString + (String) lookupVector.elementAt(0);
                            relatedLookup = relatedLookup + (String) lookupVector.elementAt(1);
                        }
                    }
                    finalLookup = mainLookup + relatedLookup;


                    //START CREATING HTML PAGE FOR TYPE4 FOR MAIN
                    mainStatus = htmRequestType4Method(soapdoc, getElements, userAgentValue);

                    //START FIND FOR TYPE4
                    if (noofFindZoomChilds != 0)
                    {
                        findLookupVector = getFindZoomParameters(zoomlistFind, putInputBox, findPtr);
                        findZoomString = (String) findLookupVector.elementAt(0);
                        finalLookup = (String) findLookupVector.elementAt(1);
                    }

                    else
                    {
                        findZoomString = putInputBox;
                        finalLookup = "";
                    }

                    String findReadFile = "find.wgt";

                    findStatus = findHtmRequestTypeMethod(soapdoc, getElements, findReadFile, findZoomString, userAgentValue, finalLookup, setParameterValue);

                    if (mainStatus == true && findStatus == true)
                    {
                        if (wizardLogger.isDebugEnabled())
                        {
                            wizardLogger.debug("Page successfully generated");
                        }
                        return "<return><status>1</status><detail>Page successfully generated</detail></return>";
                    }
                    throw new Exception("Type4 Page is not generated");

                }

                //START CASE TYPE5
                case 5:{

                    // Type 5 places each related table in its own tabxml block built by
                    // prepareStringForRelatedTables.
                    getElements = getParameters(webSessionExists);
                    if (((String) getElements.elementAt(3)).equals("exist"))
                    {
                        throw new Exception("file already exist");
                    }
                    pattern = "<type5><enterfields>";
                    firstFields = getFirstFields(nodePtr, pattern, firstElementValues);

                    if (noofZoomChilds != 0)
                    {
                        lookupVector = getMainZoomParameters(zoomlistMain, firstFields, noofZoomChilds, nodePtr, firstElementValues);

                        type5String = (String) lookupVector.elementAt(0);
                        mainLookup = (String) lookupVector.elementAt(1);
                    }

                    else
                    {
                        type5String = firstFields;
                    }

                    //PREPARE STRING FOR RELATED TABLES FOR TYPE5
                    finalVector = prepareStringForRelatedTables(requestType, soapdoc, subHeadNames, fieldNames, zoomlistRelatedmatches, tableNameValue, nodePtr);
                    relatedLookup = (String) finalVector.elementAt(0);
                    String lastString = (String) finalVector.elementAt(1);


                    // The main lookup is followed by the related lookups, as in types 3 and 4.
                    finalLookup = mainLookup + relatedLookup;
                    //START CREATING HTML PAGE FOR TYPE5 FOR MAIN
                    mainStatus = htmRequestType5Method(soapdoc, getElements, userAgentValue, lastString);

                    //START CREATING HTML PAGE FOR TYPE5 FOR LOOKUP
                    if (noofFindZoomChilds != 0)
                    {
                        findLookupVector = getFindZoomParameters(zoomlistFind, putInputBox, findPtr);
                        findZoomString = (String) findLookupVector.elementAt(0);
                        finalLookup = (String) findLookupVector.elementAt(1);
                    }

                    else
                    {
                        findZoomString = putInputBox;
                        finalLookup = "";
                    }

                    String findReadFile = "find.wgt";

                    findStatus = findHtmRequestTypeMethod(soapdoc, getElements, findReadFile, findZoomString, userAgentValue, finalLookup, setParameterValue);

                    if (mainStatus == true && findStatus == true)
                    {
                        if (wizardLogger.isDebugEnabled())
                        {
                            wizardLogger.debug("Page successfully generated");
                        }
                        return "<return><status>1</status><detail>Page successfully generated</detail></return>";
                    }
                    throw new Exception("Type5 Page is not generated");
                }

                //START CASE TYPE6
                case 6:{

                    // Type 6 combines type 4's main buttons and fields with type 5's related tab
                    // blocks.
                    getElements = getParameters(webSessionExists);
                    if (((String) getElements.elementAt(3)).equals("exist"))
                    {
                        throw new Exception("file already exist");
                    }
                    pattern = "<type6><buttonfields>";
                    firstButtonFields = createButtonFields(nodePtr, pattern, firstElementValues);
                    pattern = "<type6><enterfields>";
                    firstFields = getSecondFields(nodePtr, pattern, firstElementValues, tableNameValue, false);

                    if (noofZoomChilds != 0)
                    {
                        lookupVector = getMainZoomParameters(zoomlistMain, firstFields, noofZoomChilds, nodePtr, firstElementValues);

                        type6String = (String) lookupVector.elementAt(0);
                        mainLookup = (String) lookupVector.elementAt(1);
                    }

                    else
                    {
                        type6String = firstFields;
                    }

                    //PREPARE STRING FOR RELATED TABLES FOR TYPE6
                    finalVector = prepareStringForRelatedTables(requestType, soapdoc, subHeadNames, fieldNames, zoomlistRelatedmatches, tableNameValue, nodePtr);
                    relatedLookup = (String) finalVector.elementAt(0);
                    String lastString = (String) finalVector.elementAt(1);
                    finalLookup = mainLookup + relatedLookup;

                    //START CREATING HTML PAGE FOR TYPE6 FOR MAIN
                    mainStatus = htmRequestType6Method(soapdoc, getElements, userAgentValue, lastString);

                    //START CREATING HTML PAGE FOR TYPE6 FOR LOOKUP
                    if (noofFindZoomChilds != 0)
                    {
                        findLookupVector = getFindZoomParameters(zoomlistFind, putInputBox, findPtr);
                        findZoomString = (String) findLookupVector.elementAt(0);
                        finalLookup = (String) findLookupVector.elementAt(1);
                    }

                    else
                    {
                        findZoomString = putInputBox;
                        finalLookup = "";
                    }

                    String findReadFile = "find.wgt";

                    findStatus = findHtmRequestTypeMethod(soapdoc, getElements, findReadFile, findZoomString, userAgentValue, finalLookup, setParameterValue);

                    if (mainStatus == true && findStatus == true)
                    {
                        if (wizardLogger.isDebugEnabled())
                        {
                            wizardLogger.debug("Page successfully generated");
                        }
                        return "<return><status>1</status><detail>Page successfully generated</detail></return>";
                    }
                    throw new Exception("Type6 Page is not generated");
                }

                // A type outside 1 to 6 produces no page and an empty reply.
                default:
                    return "";
            }
        }

        //MIDLET
        if (userAgentValue.equalsIgnoreCase("midlet"))
        {

            // A midlet request produces a .java file under the web directory's wcpdev/midlet
            // folder plus the request's directory.
            fileName = file + ".java";
            directoryPath = cordysWebDirectory + pathSeparator + "wcpdev" + pathSeparator + "midlet" + pathSeparator + directory;

            //CHECK FOR EXISTENCE OF FILE
            status = process.create(directoryPath, fileName, null, overwriteValue);
            if (status.equals("exist"))
            {
                throw new Exception("file already exist");
            }

            //START SELECTING TEMPLATE FILE FOR REQ TYPE
            if (requestType.equals("1"))
            {
                readFile = "type1midlet.wgt";
            }

            else if (requestType.equals("2"))
            {
                readFile = "type2midlet.wgt";
            }
        }

        //WAP
        if (userAgentValue.equalsIgnoreCase("wap1.1"))
        {

            // wap1.1, wap1.2 and i-mode each write an .asp file under wcpmobile, in a folder named
            // for the agent.
            fileName = file + ".asp";
            directoryPath = cordysWebDirectory + pathSeparator + "wcpmobile" + pathSeparator + "wap11" + pathSeparator + directory;

            //CHECK FOR EXISTENCE OF FILE
            status = process.create(directoryPath, fileName, null, overwriteValue);
            if (status.equals("exist"))
            {
                throw new Exception("file already exist");
            }

            if (requestType.equals("1"))
            {
                readFile = "type1wap11.wgt";
            }

            else if (requestType.equals("2"))
            {
                readFile = "type2wap11.wgt";
            }
        }

        else
        {
            if (userAgentValue.equalsIgnoreCase("wap1.2"))
            {
                fileName = file + ".asp";
                directoryPath = cordysWebDirectory + pathSeparator + "wcpmobile" + pathSeparator + "wap12" + pathSeparator + directory;

                //CHECK FOR EXISTENCE OF FILE
                status = process.create(directoryPath, fileName, null, overwriteValue);
                if (status.equals("exist"))
                {
                    throw new Exception("file already exist");
                }

                //START SELECTING TEMPLATE FILE FOR REQ TYPE
                if (requestType.equals("1"))
                {
                    readFile = "type1wap12.wgt";
                }

                else if (requestType.equals("2"))
                {
                    readFile = "type2wap12.wgt";
                }
            }

            else
            {
                if (userAgentValue.equalsIgnoreCase("i-mode"))
                {
                    fileName = file + ".asp";
                    directoryPath = cordysWebDirectory + pathSeparator + "wcpmobile" + pathSeparator + "imode" + pathSeparator + directory;

                    //CHECK FOR EXISTENCE OF FILE
                    status = process.create(directoryPath, fileName, null, overwriteValue);
                    if (status.equals("exist"))
                    {
                        throw new Exception("file already exist");
                    }

                    //START SELECTING TEMPLATE FILE FOR REQ TYPE
                    if (requestType.equals("1"))
                    {
                        readFile = "type1imode.wgt";
                    }

                    else if (requestType.equals("2"))
                    {
                        readFile = "type2imode.wgt";
                    }
                }
            }
        }

        //START CALLING WAP METHOD
        boolean wapStatus = wapRequestMethod(soapdoc, mobileWgtPath, readFile, fileName, setParameterValue, userAgentValue, wapElementString);

        // A true result gives the same success document as the html path; false throws.
        if (wapStatus == true)
        {
            if (wizardLogger.isInfoEnabled())
            {
                wizardLogger.info("The WAP Site is Generated " + wapStatus);
            }
            return "<return><status>1</status><detail>Page successfully generated</detail></return>";
        }


        else
        {
            throw new Exception("Page is not generated");
        }
    }

    //END METHOD SERVICE

    //Checks that a relative path does not climb above the folder it is resolved against.
    private static boolean staysWithinBase(String relativePath)
    {
        // depth counts how far below the starting folder the path currently is. It must never go
        // negative.
        int depth = 0;
        // Both slash and backslash separate segments, so the check holds on either platform's
        // separator. Empty segments from doubled separators are skipped.
        StringTokenizer segments = new StringTokenizer(relativePath, "/\\");
        while (segments.hasMoreTokens())
        {
            String segment = segments.nextToken();
            // For a/../../b, a gives 1, the first .. gives 0, and the second .. gives -1, so false
            // is returned at once. For a/b/../c the count runs 1, 2, 1, 2 and the path passes.
            if (segment.equals(".."))
            {
                depth--;
                if (depth < 0)
                {
                    return false;
                }
            }
            else if (!segment.equals("."))
            {
                depth++;
            }
        }
        return true;
    }

    //Get escaped version of Value.

    private static String getEscapedValue(String defaultValue)
    {

        // null passes through unchanged, and that null is stored in paramValues in place of a
        // value.
        if (defaultValue == null)
        {
            return null;
        }

        StringBuffer defValueBuffer = new StringBuffer();

        // The value is wrapped in a CDATA section, and &, < and > inside it are also replaced by
        // entity references.
        defValueBuffer.append("<![CDATA[");

        for (int i = 0; i < defaultValue.length(); i++)
        {

            char ch = defaultValue.charAt(i);

            // For a<b&c the result is <![CDATA[a&lt;b&amp;c]]>.
            switch (ch)
            {

                case '&':{
                    defValueBuffer.append("&amp;");
                    break;
                }

                case '<':{
                    defValueBuffer.append("&lt;");
                    break;
                }

                case '>':{
                    defValueBuffer.append("&gt;");
                    break;
                }

                default:{
                    defValueBuffer.append(ch);
                }
            }
        }
        defValueBuffer.append("]]>");
        return defValueBuffer.toString();

    }
    //type1html

    private static boolean htmRequestType1Method(int soapdoc, Vector getElements, String userAgentValue, String type1String) throws Exception
    {

        // Every html page builder follows one shape: read getElements, fetch the template's
        // tokens, map each token to its text, then have the template filled and the result written
        // to the output path.
        String data = "";
        try
        {
            // Backslashes in directory become forward slashes for use inside the page, so a\b\c
            // becomes a/b/c.
            String dirInPage = lookup.findReplace(directory, "\\", "/");

            String directoryPath = (String) getElements.elementAt(0);
            String readFile = (String) getElements.elementAt(1);
            String fileName = (String) getElements.elementAt(2);
            String findFileName = (String) getElements.elementAt(4);

            // The page goes to the output folder from getParameters, under the page file name such
            // as Orders.htm.
            String htmWritePath = directoryPath + pathSeparator + fileName;

            //START RETURNS VECTOR WITH ALL TOKENS USING LOADER
            Vector tokens = process.add(htmlWgtPath, readFile);
            if (tokens == null)
            {
                throw new Exception("could not locate wgt file");
            }

            //create a hashtable
            Hashtable ht = new Hashtable();

            //compare intermediate values
            for (i = 0; i < tokens.size(); i++)
            {
                String element = (String) tokens.elementAt(i);
                int begin = element.indexOf("#");
                int end = element.indexOf(">");
                // The name runs from just after the first # to two characters before the first >.
                // For a token such as <#name#>, # is at 1 and > at 7, giving substring(2, 6),
                // which is name.
                String finalValue = element.substring(begin + 1, end - 1);

                if (finalValue.equalsIgnoreCase("enterfields"))
                {
                    ht.put(element, type1String);
                }

                else if (finalValue.equalsIgnoreCase("findpage"))
                {
                    ht.put(element, findFileName);
                }

                else if (finalValue.equalsIgnoreCase("lookup"))
                {
                    ht.put(element, finalLookup);
                }

                else if (finalValue.equalsIgnoreCase("directory"))
                {
                    ht.put(element, dirInPage);
                }

                else
                {
                    // Any other token name is looked up as an element of the request document, and
                    // its data fills the token.
                    int tokenElement = Find.first(soapdoc, "" + finalValue + "");
                    // When the request has no such element, no entry is added, and the token stays
                    // out of the table.
                    if (tokenElement == 0)
                    {
                        data = "";

                    }
                    else
                    {
                        data = Node.getData(tokenElement);
                        ht.put(element, data);
                    }
                }
            }

            // The table of token texts, the template and the output path go to searchString. The
            // string it returns is then given to formatString.
            String mainString = process.searchString(htmlWgtPath, readFile, htmWritePath, ht, userAgentValue);
            // Adding the html page are generating in proper tag [For Wizard]
            mainStatus = lookup.formatString(htmWritePath, mainString, userAgentValue);
        }
        catch (Exception e)
        {
            throw new Exception("exception occured at type1 :" + e.getMessage());
        }

        return mainStatus;
    }

    private static boolean htmRequestType2Method(int soapdoc, Vector getElements, String userAgentValue, String type2String) throws Exception
    {

        String data = "";
        try
        {
            // Type 2 adds the buttonfields token, filled from the static firstButtonFields, to the
            // tokens type 1 handles.
            String dirInPage = lookup.findReplace(directory, "\\", "/");

            //START GETTING DIRECTORYPATH,READFILE,FILENAME AND FINDFILENAME FROM GETELEMENTS VECTOR
            String directoryPath = (String) getElements.elementAt(0);
            String readFile = (String) getElements.elementAt(1);
            String fileName = (String) getElements.elementAt(2);
            String findFileName = (String) getElements.elementAt(4);

            //TO WRITE FINAL STRING
            String htmWritePath = directoryPath + pathSeparator + fileName;

            //START RETURNS VECTOR WITH ALL TOKENS USING LOADER
            Vector tokens = process.add(htmlWgtPath, readFile);
            if (tokens == null)
            {
                throw new Exception("could not locate wgt file");
            }

            //create a hashtable
            Hashtable ht = new Hashtable();

            //compare intermediate values
            for (i = 0; i < tokens.size(); i++)
            {
                String element = (String) tokens.elementAt(i);
                int begin = element.indexOf("#");
                int end = element.indexOf(">");
                String finalValue = element.substring(begin + 1, end - 1);
                if (finalValue.equalsIgnoreCase("enterfields"))
                {
                    ht.put(element, type2String);
                }
                else if (finalValue.equalsIgnoreCase("findpage"))
                {
                    ht.put(element, findFileName);
                }
                else if (finalValue.equalsIgnoreCase("buttonfields"))
                {
                    ht.put(element, firstButtonFields);
                }
                else if (finalValue.equalsIgnoreCase("lookup"))
                {
                    ht.put(element, finalLookup);
                }
                else if (finalValue.equalsIgnoreCase("directory"))
                {
                    ht.put(element, dirInPage);
                }
                else
                {
                    int tokenElement = Find.first(soapdoc, "" + finalValue + "");
                    if (tokenElement == 0)
                    {
                        data = "";

                    }
                    else
                    {
                        data = Node.getData(tokenElement);
                        ht.put(element, data);
                    }
                }
            }

            String mainString = process.searchString(htmlWgtPath, readFile, htmWritePath, ht, userAgentValue);
            // Adding the html page are generating in proper tag [For Wizard]
            mainStatus = lookup.formatString(htmWritePath, mainString, userAgentValue);
        }

        catch (Exception e)
        {
            throw new Exception("exception occured at type2 :" + e.getMessage());
        }

        //START RETURNMAINSTATUS
        return mainStatus;
    }

    //type3html
    private static boolean htmRequestType3Method(int soapdoc, Vector getElements, String userAgentValue) throws Exception
    {

        String data = "";

        try
        {
            // Type 3 pages have separate tokens for main fields, related fields (fieldnames) and
            // the buttons collected from related tables.
            String dirInPage = lookup.findReplace(directory, "\\", "/");

            //START GETTING DIRECTORYPATH,READFILE,FILENAME AND FINDFILENAME FROM GETELEMENTS VECTOR
            String directoryPath = (String) getElements.elementAt(0);
            String readFile = (String) getElements.elementAt(1);
            String fileName = (String) getElements.elementAt(2);
            String findFileName = (String) getElements.elementAt(4);

            //TO WRITE FINAL STRING
            String htmWritePath = directoryPath + pathSeparator + fileName;

            //START RETURNS VECTOR WITH ALL TOKENS USING LOADER
            Vector tokens = process.add(htmlWgtPath, readFile);
            if (tokens == null)
            {
                throw new Exception("could not locate wgt file");
            }

            //create a hashtable
            Hashtable ht = new Hashtable();

            //compare intermediate values
            for (i = 0; i < tokens.size(); i++)
            {
                String element = (String) tokens.elementAt(i);
                int begin = element.indexOf("#");
                int end = element.indexOf(">");
                String finalValue = element.substring(begin + 1, end - 1);
                if (finalValue.equalsIgnoreCase("enterfields"))
                {
                    ht.put(element, type3String);
                }
                else if (finalValue.equalsIgnoreCase("buttonfields"))
                {
                    ht.put(element, buttonsString);
                }
                else if (finalValue.equalsIgnoreCase("fieldnames"))
                {
                    ht.put(element, type3RelatedString);
                }
                else if (finalValue.equalsIgnoreCase("findpage"))
                {
                    ht.put(element, findFileName);
                }
                else if (finalValue.equalsIgnoreCase("lookup"))
                {
                    ht.put(element, finalLookup);
                }
                else if (finalValue.equalsIgnoreCase("directory"))
                {
                    ht.put(element, dirInPage);
                }


                else
                {
                    int tokenElement = Find.first(soapdoc, "" + finalValue + "");
                    if (tokenElement == 0)
                    {
                        data = "";
                    }


                    else
                    {
                        data = Node.getData(tokenElement);
                        ht.put(element, data);
                    }
                }
            }

            String mainString = process.searchString(htmlWgtPath, readFile, htmWritePath, ht, userAgentValue);

            // Adding the html page are generating in proper tag [For Wizard]
            mainStatus = lookup.formatString(htmWritePath, mainString, userAgentValue);
        }


        catch (Exception e)
        {
            throw new Exception("exception occured at type3 :" + e.getMessage());
        }

        //START RETURNMAINSTATUS
        return mainStatus;
    }

    //type4html

    private static boolean htmRequestType4Method(int soapdoc, Vector getElements, String userAgentValue) throws Exception
    {

        String data = "";

        try
        {
            // Type 4 pages separate the main-table buttons (buttonfields1) from the related
            // tables' buttons (buttonfields2).
            String dirInPage = lookup.findReplace(directory, "\\", "/");

            //START GETTING DIRECTORYPATH,READFILE,FILENAME AND FINDFILENAME FROM GETELEMENTS VECTOR
            String directoryPath = (String) getElements.elementAt(0);
            String readFile = (String) getElements.elementAt(1);
            String fileName = (String) getElements.elementAt(2);
            String findFileName = (String) getElements.elementAt(4);

            //TO WRITE FINAL STRING
            String htmWritePath = directoryPath + pathSeparator + fileName;

            //START RETURNS VECTOR WITH ALL TOKENS USING LOADER
            Vector tokens = process.add(htmlWgtPath, readFile);
            if (tokens == null)
            {
                throw new Exception("could not locate wgt file");
            }

            //create a hashtable
            Hashtable ht = new Hashtable();

            //compare intermediate values
            for (i = 0; i < tokens.size(); i++)
            {
                String element = (String) tokens.elementAt(i);
                int begin = element.indexOf("#");
                int end = element.indexOf(">");
                String finalValue = element.substring(begin + 1, end - 1);

                if (finalValue.equalsIgnoreCase("findpage"))
                {
                    ht.put(element, findFileName);
                }

                else if (finalValue.equalsIgnoreCase("buttonfields1"))
                {
                    ht.put(element, firstButtonFields);
                }

                else if (finalValue.equalsIgnoreCase("enterfields"))
                {
                    ht.put(element, type4String);
                }

                else if (finalValue.equalsIgnoreCase("buttonfields2"))
                {
                    ht.put(element, buttonsString);
                }

                else if (finalValue.equalsIgnoreCase("fieldnames"))
                {
                    ht.put(element, type4RelatedString);
                }

                else if (finalValue.equalsIgnoreCase("lookup"))
                {
                    ht.put(element, finalLookup);
                }
                else if (finalValue.equalsIgnoreCase("directory"))
                {
                    ht.put(element, dirInPage);
                }

                else
                {
                    int tokenElement = Find.first(soapdoc, "" + finalValue + "");
                    if (tokenElement == 0)
                    {
                        data = "";
                    }

                    else
                    {
                        data = Node.getData(tokenElement);
                        ht.put(element, data);
                    }
                }
            }

            String mainString = process.searchString(htmlWgtPath, readFile, htmWritePath, ht, userAgentValue);
            // Adding the html page are generating in proper tag [For Wizard]
            mainStatus = lookup.formatString(htmWritePath, mainString, userAgentValue);
        }


        catch (Exception e)
        {
            throw new Exception("exception occured at type4 :" + e.getMessage());
        }

        //START RETURNMAINSTATUS
        return mainStatus;
    }


    //type5html

    private static boolean htmRequestType5Method(int soapdoc, Vector getElements, String userAgentValue, String relatedTableString) throws Exception
    {

        String data = "";

        try
        {
            // Types 5 and 6 receive the joined related tab blocks as an argument for the
            // relatedtables token, instead of reading a static field.
            String dirInPage = lookup.findReplace(directory, "\\", "/");

            //START GETTING DIRECTORYPATH,READFILE,FILENAME AND FINDFILENAME FROM GETELEMENTS VECTOR
            String directoryPath = (String) getElements.elementAt(0);
            String readFile = (String) getElements.elementAt(1);
            String fileName = (String) getElements.elementAt(2);
            String findFileName = (String) getElements.elementAt(4);

            //TO WRITE FINAL STRING
            String htmWritePath = directoryPath + pathSeparator + fileName;

            //START RETURNS VECTOR WITH ALL TOKENS USING LOADER
            Vector tokens = process.add(htmlWgtPath, readFile);
            if (tokens == null)
            {
                throw new Exception("could not locate wgt file");
            }

            //create a hashtable
            Hashtable ht = new Hashtable();

            //compare intermediate values
            for (i = 0; i < tokens.size(); i++)
            {
                String element = (String) tokens.elementAt(i);
                int begin = element.indexOf("#");
                int end = element.indexOf(">");
                String finalValue = element.substring(begin + 1, end - 1);
                if (finalValue.equalsIgnoreCase("enterfields"))
                {
                    ht.put(element, type5String);
                }
                else if (finalValue.equalsIgnoreCase("findpage"))
                {
                    ht.put(element, findFileName);
                }
                else if (finalValue.equalsIgnoreCase("relatedtables"))
                {
                    ht.put(element, relatedTableString);
                }
                else if (finalValue.equalsIgnoreCase("lookup"))
                {
                    ht.put(element, finalLookup);
                }
                else if (finalValue.equalsIgnoreCase("directory"))
                {
                    ht.put(element, dirInPage);
                }
                else
                {
                    int tokenElement = Find.first(soapdoc, "" + finalValue + "");
                    if (tokenElement == 0)
                    {
                        data = "";

                    }
                    else
                    {
                        data = Node.getData(tokenElement);
                        ht.put(element, data);
                    }
                }
            }
            String mainString = process.searchString(htmlWgtPath, readFile, htmWritePath, ht, userAgentValue);
            // Adding the html page are generating in proper tag [For Wizard]
            mainStatus = lookup.formatString(htmWritePath, mainString, userAgentValue);
        }

        catch (Exception e)
        {
            throw new Exception("exception occured at type5 :" + e.getMessage());

        }
        return mainStatus;
    }

    //type6html

    private static boolean htmRequestType6Method(int soapdoc, Vector getElements, String userAgentValue, String relatedTableString) throws Exception
    {

        String data = "";

        try
        {
            // Type 6 pages combine the main-table buttons with the related tab blocks.
            String dirInPage = lookup.findReplace(directory, "\\", "/");

            //START GETTING DIRECTORYPATH,READFILE,FILENAME AND FINDFILENAME FROM GETELEMENTS VECTOR
            String directoryPath = (String) getElements.elementAt(0);
            String readFile = (String) getElements.elementAt(1);
            String fileName = (String) getElements.elementAt(2);
            String findFileName = (String) getElements.elementAt(4);

            //TO WRITE FINAL STRING
            String htmWritePath = directoryPath + pathSeparator + fileName;

            //START RETURNS VECTOR WITH ALL TOKENS USING LOADER
            Vector tokens = process.add(htmlWgtPath, readFile);
            if (tokens == null)
            {
                throw new Exception("could not locate wgt file");
            }

            //create a hashtable
            Hashtable ht = new Hashtable();

            //compare intermediate values
            for (i = 0; i < tokens.size(); i++)
            {
                String element = (String) tokens.elementAt(i);
                int begin = element.indexOf("#");
                int end = element.indexOf(">");
                String finalValue = element.substring(begin + 1, end - 1);
                if (finalValue.equalsIgnoreCase("buttonfields"))
                {
                    ht.put(element, firstButtonFields);
                }
                else if (finalValue.equalsIgnoreCase("enterfields"))
                {
                    ht.put(element, type6String);
                }
                else if (finalValue.equalsIgnoreCase("findpage"))
                {
                    ht.put(element, findFileName);
                }
                else if (finalValue.equalsIgnoreCase("relatedtables"))
                {
                    ht.put(element, relatedTableString);
                }
                else if (finalValue.equalsIgnoreCase("lookup"))
                {
                    ht.put(element, finalLookup);
                }
                else if (finalValue.equalsIgnoreCase("directory"))
                {
                    ht.put(element, dirInPage);
                }

                else
                {
                    int tokenElement = Find.first(soapdoc, "" + finalValue + "");
                    if (tokenElement == 0)
                    {
                        data = "";
                    }

                    else
                    {
                        data = Node.getData(tokenElement);
                        ht.put(element, data);
                    }
                }
            }

            String mainString = process.searchString(htmlWgtPath, readFile, htmWritePath, ht, userAgentValue);
            // Adding the html page are generating in proper tag [For Wizard]
            mainStatus = lookup.formatString(htmWritePath, mainString, userAgentValue);
        }


        catch (Exception e)
        {
            throw new Exception("exception occured at type6 :" + e.getMessage());

        }

        return mainStatus;
    }

    //FINDHTMREQUESTTYPE
    private static boolean findHtmRequestTypeMethod(int soapdoc, Vector getElements, String findReadFile, String findZoomString, String userAgentValue, String finalLookup, String setParameterValue) throws Exception
    {

        // This local findStatus hides the static field of the same name, so the static is set only
        // when service stores the return value.
        boolean findStatus = false;

        String data = "";

        try
        {

            String directoryPath = (String) getElements.elementAt(0);
            String readFile = (String) getElements.elementAt(1);
            String fileName = (String) getElements.elementAt(2);
            String findFileName = (String) getElements.elementAt(4);

            // The find page is written next to the main page under the find file name, such as
            // findOrders.htm.
            String findHtmWritePath = directoryPath + pathSeparator + findFileName;

            // The template is find.wgt for every request type.
            Vector tokens = process.add(htmlWgtPath, findReadFile);
            if (tokens == null)
            {
                throw new Exception("could not locate wgt file");
            }
            //create a hashtable
            Hashtable ht = new Hashtable();

            //compare intermediate values
            for (i = 0; i < tokens.size(); i++)
            {
                String element = (String) tokens.elementAt(i);
                int begin = element.indexOf("#");
                int end = element.indexOf(">");
                String finalValue = element.substring(begin + 1, end - 1);

                // putInputBox receives the find inputs, and the lookup and setparameter tokens
                // receive the find lookup and the parameter elements built in service.
                if (finalValue.equalsIgnoreCase("putInputBox"))
                {
                    ht.put(element, findZoomString);
                }
                if (finalValue.equalsIgnoreCase("lookup"))
                {
                    ht.put(element, finalLookup);
                }

                else if (finalValue.equalsIgnoreCase("setparameter"))
                {
                    ht.put(element, setParameterValue);
                }

                else
                {
                    int tokenElement = Find.first(soapdoc, "" + finalValue + "");
                    if (tokenElement == 0)
                    {
                        data = "";

                    }
                    else
                    {
                        data = Node.getData(tokenElement);
                        ht.put(element, data);
                    }
                }
            }

            String findString = process.searchString(htmlWgtPath, findReadFile, findHtmWritePath, ht, userAgentValue);
            // Adding the html page are generating in proper tag [For Wizard]
            findStatus = lookup.formatString(findHtmWritePath, findString, userAgentValue);

        }

        catch (Exception e)
        {
            throw new Exception("exception occured at findhtm method :" + e.getMessage());
        }

        return findStatus;
    }

    //START METHOD WAPREQUEST
    private static boolean wapRequestMethod(int soapdoc, String mobileWgtPath, String readFile, String fileName, String setParameterValue, String userAgentValue, String wapElementString) throws Exception
    {

        //return status
        boolean wapStatus = false;
        String data = "";
        try
        {
            // The output path comes from the static directoryPath set by the mobile branch of
            // service, not from a parameter.
            String mobileWritePath = directoryPath + pathSeparator + fileName;

            Vector tokens = process.add(mobileWgtPath, readFile);
            if (tokens == null)
            {
                throw new Exception("could not locate wgt file");
            }
            //create a hashtable
            Hashtable ht = new Hashtable();

            //compare intermediate values
            for (i = 0; i < tokens.size(); i++)
            {
                String element = (String) tokens.elementAt(i);
                int begin = element.indexOf("#");
                int end = element.indexOf(">");
                String finalValue = element.substring(begin + 1, end - 1);

                // Mobile tokens come from the setparameter elements, the path-derived package and
                // class names, the midlet name and description lists, and the wap enterfields
                // element. Other tokens are looked up in the request.
                if (finalValue.equalsIgnoreCase("setparameter"))
                {
                    ht.put(element, setParameterValue);
                }

                else if (finalValue.equalsIgnoreCase("package"))
                {
                    ht.put(element, packageToken);
                }

                else if (finalValue.equalsIgnoreCase("classname"))
                {
                    ht.put(element, className);
                }

                else if (finalValue.equalsIgnoreCase("names"))
                {
                    ht.put(element, namesElementString);
                }

                else if (finalValue.equalsIgnoreCase("descriptions"))
                {
                    ht.put(element, descriptionString);
                }


                else if (finalValue.equalsIgnoreCase("enterfields"))
                {
                    ht.put(element, wapElementString);
                }


                //OTHER TOKENS ARE LOOKED UP IN SOAPDOC AND ADDED TO HASHTABLE
                else
                {
                    int tokenElement = Find.first(soapdoc, "" + finalValue + "");
                    if (tokenElement == 0)
                    {
                        data = "";

                    }
                    else
                    {
                        data = Node.getData(tokenElement);
                        ht.put(element, data);
                    }
                }
            }

            String mainString = process.searchString(mobileWgtPath, readFile, mobileWritePath, ht, userAgentValue);
            // Adding the html page are generating in proper tag [For Wizard]
            wapStatus = lookup.formatString(mobileWritePath, mainString, userAgentValue);
        }

        catch (Exception e)
        {
            throw new Exception("exception occured at wapmethod :" + e.getMessage());
        }

        //START RETURN WAPSTATUS
        return wapStatus;
    }

    //START METHOD GETPARAMETERS
    private static Vector getParameters(boolean webSession) throws Exception
    {

        //START VECTOR PARAMETERS
        Vector parameters = new Vector();
        String findFileName = "";
        String fileName = "";

        try
        {
            //if key value is null
            if (cordysWebDirectory == null && cordysInstallDirectory == null)
            {
                return null;
            }

            // This static directoryPath is also the first entry returned, and the html page
            // builders read it from there.
            directoryPath = cordysWebDirectory + pathSeparator + "wcpdev" + pathSeparator + "html" + pathSeparator + directory;

            // A navigatable request for type 3 reads type3navigatable.wgt; otherwise type3.wgt.
            if (webSession)
            {
                readFile = "type" + requestType + "navigatable" + ".wgt";
            }

            else
            {
                readFile = "type" + requestType + ".wgt";
            }


            // For file Orders, the page is Orders.htm and the find page is findOrders.htm.
            fileName = file + ".htm";
            findFileName = "find" + fileName;

            //START CHECK FOR EXISTENCE OF FILE IN THE PLACE WHERE IT IS SUPPOSED TO BE CREATED
            status = process.create(directoryPath, fileName, findFileName, overwriteValue);

            //START ADDING ALL VALUES TO PARAMETERS VECTOR
            parameters.addElement(directoryPath);
            parameters.addElement(readFile);
            parameters.addElement(fileName);
            parameters.addElement(status);
            parameters.addElement(findFileName);

            return parameters;
        }

        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new Exception("exception occured at getParameters :" + e.getMessage());
        }
    }

    //START METHOD FIRSTFIELDS
    private static String getFirstFields(int nodePtr, String pattern, Vector firstEnterFields) throws Exception
    {
        String insertString = "";
        String firstElementFields = "";
        String finalPattern;
        String firstString = "";

        try
        {
            // Each field uses six entries: name, datatype, description, control kind, value or
            // option list, and alignment. The control kind names the template child used.
            String matchPattern = pattern;

            //START FIND ALL THE ELEMENTS
            for (i = 0; i < firstEnterFields.size(); )
            {
                //START CHECKING FOR DATE OR DATETIME INPUT FIELDS
                if ((((String) firstEnterFields.elementAt(i + 1)).equalsIgnoreCase("dateTime") || ((String) firstEnterFields.elementAt(i + 1)).equalsIgnoreCase("date")) && ((String) firstEnterFields.elementAt(i + 3)).equalsIgnoreCase("input"))
                {
                    //GET MATCH PATTERN
                    finalPattern = matchPattern + "<datetime>";
                    //FINDS THAT PATTERN IN NODE
                    int ptr = Find.firstMatch(nodePtr, finalPattern);

                    //FINDS THE FIELDNAME
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (firstEnterFields.elementAt(i))).trim();

                    //FINDS THE DESCRIPTION
                    insertString = lookup.findReplace(insertString, "_description", (String) (firstEnterFields.elementAt(i + 2)));

                    //FINDS THE ALIGN
                    insertString = lookup.findReplace(insertString, "_align", (String) (firstEnterFields.elementAt(i + 5)));


                }

                //START CHECKING FOR ENTERFIELDS NEXT VALUE IF CHECKBOX
                else if (((String) firstEnterFields.elementAt(i + 3)).equalsIgnoreCase("checkbox"))
                {
                    finalPattern = matchPattern + "<checkbox>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (firstEnterFields.elementAt(i))).trim();
                    insertString = lookup.findReplace(insertString, "_description", (String) (firstEnterFields.elementAt(i + 2)));
                }

                else if (((String) firstEnterFields.elementAt(i + 3)).equalsIgnoreCase("option"))
                {
                    finalPattern = matchPattern + "<option>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (firstEnterFields.elementAt(i))).trim();
                    insertString = lookup.findReplace(insertString, "_description", (String) (firstEnterFields.elementAt(i + 2)));
                }

                else if (((String) firstEnterFields.elementAt(i + 3)).equalsIgnoreCase("select"))
                {
                    // For a select, the closing </select></div> is removed so prepareSelectString
                    // can append the options and its own </select>. The </div> is then restored.
                    finalPattern = matchPattern + "<select>";

                    int ptr = Find.firstMatch(nodePtr, finalPattern);

                    firstString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (firstEnterFields.elementAt(i))).trim();
                    firstString = lookup.findReplace(firstString, "_description", (String) (firstEnterFields.elementAt(i + 2)));
                    firstString = lookup.findReplace(firstString, "</select></div>", "");
                    insertString = prepareSelectString((String) (firstEnterFields.elementAt(i + 4)), firstString);
                    insertString = insertString + "</div>";
                }

                else if (((String) firstEnterFields.elementAt(i + 3)).equalsIgnoreCase("a"))
                {

                    finalPattern = matchPattern + "<a>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (firstEnterFields.elementAt(i))).trim();
                    insertString = lookup.findReplace(insertString, "_description", (String) (firstEnterFields.elementAt(i + 2)));
                    // Links also fill _value from entry 4.
                    insertString = lookup.findReplace(insertString, "_value", (String) (firstEnterFields.elementAt(i + 4)));
                }

                else if (((String) firstEnterFields.elementAt(i + 3)).equalsIgnoreCase("img"))
                {
                    finalPattern = matchPattern + "<img>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (firstEnterFields.elementAt(i))).trim();
                    insertString = lookup.findReplace(insertString, "_description", (String) (firstEnterFields.elementAt(i + 2)));
                }

                else if (((String) firstEnterFields.elementAt(i + 3)).equalsIgnoreCase("label"))
                {
                    finalPattern = matchPattern + "<label>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (firstEnterFields.elementAt(i))).trim();
                    insertString = lookup.findReplace(insertString, "_description", (String) (firstEnterFields.elementAt(i + 2)));
                    insertString = lookup.findReplace(insertString, "_align", (String) (firstEnterFields.elementAt(i + 5)));
                }

                else if (((String) firstEnterFields.elementAt(i + 3)).equalsIgnoreCase("input"))
                {
                    finalPattern = matchPattern + "<input>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (firstEnterFields.elementAt(i)));
                    insertString = lookup.findReplace(insertString, "_description", (String) (firstEnterFields.elementAt(i + 2)));
                    insertString = lookup.findReplace(insertString, "_align", (String) (firstEnterFields.elementAt(i + 5)));

                    //START GETTING DATATYPE(varchar(4))
                    if (((String) firstEnterFields.elementAt(i + 1)).indexOf("(") > 0)
                    {
                        String strelement = (String) firstEnterFields.elementAt(i + 1);
                        String length = strelement.substring(strelement.indexOf("(") + 1, strelement.indexOf(")"));
                        insertString = lookup.findReplace(insertString, "_datatype", length);
                    }

                    else
                    {
                        insertString = lookup.findReplace(insertString, "maxLength=\"_datatype\"", "");
                    }
                }

                else if (((String) firstEnterFields.elementAt(i + 3)).equalsIgnoreCase("textarea"))
                {
                    finalPattern = matchPattern + "<textarea>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (firstEnterFields.elementAt(i))).trim();
                    insertString = lookup.findReplace(insertString, "_description", (String) (firstEnterFields.elementAt(i + 2)));
                }

                // Each field's markup is appended in list order.
                firstElementFields = firstElementFields + insertString;
                i = i + 6;
            }
            return firstElementFields;

        }
        catch (Exception e)
        {
            throw new Exception("exception occured at getting fields :" + e.getMessage());
        }
    }


    //START METHOD SECONDFIELDS
    private static String getSecondFields(int nodePtr, String pattern, Vector secondEnterFields, String tableName, boolean aggregation) throws Exception
    {
        // These are the same six-entry groups as getFirstFields, but no description is filled. The
        // select snippet closes with </td> instead of </div>.
        String secondElementFields = "";
        String firstString = "";
        String matchPattern = "";
        String finalPattern;
        String newString = "";
        String insertString = "";
        try
        {

            matchPattern = pattern;
            //START FIND ALL THE ELEMENTS
            for (i = 0; i < secondEnterFields.size(); )
            {

                //START CHECKING FOR DATE OR DATETIME INPUT FIELDS
                if ((((String) secondEnterFields.elementAt(i + 1)).equalsIgnoreCase("dateTime") || ((String) secondEnterFields.elementAt(i + 1)).equalsIgnoreCase("date")) && ((String) secondEnterFields.elementAt(i + 3)).equalsIgnoreCase("input"))
                {
                    String field = (String) secondEnterFields.elementAt(i);
                    //FINDS DATETIME
                    finalPattern = matchPattern + "<datetime>";
                    //FINDS THAT PATTERN IN NODE
                    int ptr = Find.firstMatch(nodePtr, finalPattern);

                    //FINDS THE FIELDNAME
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", field).trim();

                    //FINDS THE ALIGN
                    insertString = lookup.findReplace(insertString, "_align", (String) (secondEnterFields.elementAt(i + 5)));
                    // With aggregation, the field's binding is prefixed with the table name. For
                    // field Name and table Customer, xql="Name/textnode()" becomes
                    // xql="Customer/Name/textnode()".
                    if (aggregation)
                    {
                        insertString = lookup.findReplace(insertString, "xql=" + "\"" + field + "/textnode()" + "\"", "xql=" + "\"" + tableName + "/" + field + "/textnode()" + "\"");
                    }
                }

                //START CHECKING FOR SECONDELEMENTS NEXT VALUE IF CHECKBOX
                else if (((String) secondEnterFields.elementAt(i + 3)).equalsIgnoreCase("checkbox"))
                {
                    finalPattern = matchPattern + "<checkbox>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (secondEnterFields.elementAt(i))).trim();
                }

                else if (((String) secondEnterFields.elementAt(i + 3)).equalsIgnoreCase("option"))
                {
                    finalPattern = matchPattern + "<option>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (secondEnterFields.elementAt(i))).trim();
                }

                else if (((String) secondEnterFields.elementAt(i + 3)).equalsIgnoreCase("select"))
                {
                    finalPattern = matchPattern + "<select>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    firstString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (secondEnterFields.elementAt(i))).trim();
                    firstString = lookup.findReplace(firstString, "</select></td>", "");
                    insertString = prepareSelectString((String) (secondEnterFields.elementAt(i + 4)), firstString);
                    insertString = insertString + "</td>";
                }

                else if (((String) secondEnterFields.elementAt(i + 3)).equalsIgnoreCase("a"))
                {
                    finalPattern = matchPattern + "<a>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (secondEnterFields.elementAt(i))).trim();
                    insertString = lookup.findReplace(insertString, "_value", (String) (secondEnterFields.elementAt(i + 4)));
                }

                else if (((String) secondEnterFields.elementAt(i + 3)).equalsIgnoreCase("img"))
                {
                    finalPattern = matchPattern + "<img>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (secondEnterFields.elementAt(i))).trim();
                }

                else if (((String) secondEnterFields.elementAt(i + 3)).equalsIgnoreCase("label"))
                {
                    finalPattern = matchPattern + "<label>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (secondEnterFields.elementAt(i))).trim();
                    insertString = lookup.findReplace(insertString, "_align", (String) (secondEnterFields.elementAt(i + 5)));
                }

                else if (((String) secondEnterFields.elementAt(i + 3)).equalsIgnoreCase("input"))
                {
                    String field = (String) secondEnterFields.elementAt(i);
                    finalPattern = matchPattern + "<input>";

                    int ptr = Find.firstMatch(nodePtr, finalPattern);

                    newString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", field).trim();
                    newString = lookup.findReplace(newString, "_align", (String) (secondEnterFields.elementAt(i + 5)));

                    // Input fields get the same table-name prefix under aggregation before the
                    // maxLength handling below.
                    if (aggregation == true)
                    {
                        insertString = lookup.findReplace(newString, "xql=" + "\"" + field + "/textnode()" + "\"", "xql=" + "\"" + tableName + "/" + field + "/textnode()" + "\"");
                    }

                    else
                    {
                        insertString = newString;
                    }

                    //START GETTING DATATYPE(varchar(4))
                    if (((String) secondEnterFields.elementAt(i + 1)).indexOf("(") > 0)
                    {
                        String strelement = (String) secondEnterFields.elementAt(i + 1);
                        String length = strelement.substring(strelement.indexOf("(") + 1, strelement.indexOf(")"));
                        insertString = lookup.findReplace(insertString, "_datatype", length);
                    }

                    else
                    {
                        insertString = lookup.findReplace(insertString, "maxLength=\"_datatype\"", "");
                    }
                }
                else if (((String) secondEnterFields.elementAt(i + 3)).equalsIgnoreCase("textarea"))
                {
                    finalPattern = matchPattern + "<textarea>";
                    int ptr = Find.firstMatch(nodePtr, finalPattern);
                    insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_fieldname", (String) (secondEnterFields.elementAt(i))).trim();
                }
                secondElementFields = secondElementFields + insertString;
                i = i + 6;
            }
            return secondElementFields;

        }

        catch (Exception e)
        {
            throw new Exception("exception occured at getting fields :" + e.getMessage());
        }
    }


    //START METHOD CREATEBUTTONFIELDS
    private static String createButtonFields(int nodePtr, String pattern, Vector buttonFields) throws Exception
    {
        // The loop starts at 1 and steps by six, reading entry i + 1, the description of each
        // six-entry group. With two fields it reads entries 2 and 8.
        String secondButtonFields = "";
        String buttonsString = "";
        try
        {
            for (i = 1; i < buttonFields.size(); )
            {
                //GET THE FIRST MATCHED PATTERN
                int ptr = Find.firstMatch(nodePtr, pattern);
                //NODE TO STRING FOR BUTTONFIELDS USING POINTER
                buttonsString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_description", (String) (buttonFields.elementAt(i + 1))).trim();

                secondButtonFields = secondButtonFields + buttonsString;

                i = i + 6;
            }

            return secondButtonFields;
        }
        catch (Exception e)
        {
            throw new Exception("exception occured at createButtonFields :" + e.getMessage());
        }
    }

    //START METHOD COLLECTFIELDVALUES
    private static Vector collectFieldValues(int soapdoc, int fieldsctr, int[] fieldNames) throws Exception
    {
        // A fresh list is made on each call. It is stored in the static fieldNameValues and also
        // returned.
        fieldNameValues = new Vector();
        try
        {
            // fieldsctr picks one matched element. Each of its children contributes the data of
            // all its own children, in document order.
            int fieldNameNode = Node.getFirstChild(fieldNames[fieldsctr]);
            while (fieldNameNode != 0)
            {
                int fieldNameChild = Node.getFirstChild(fieldNameNode);
                while (fieldNameChild != 0)
                {
                    fieldNameValues.addElement(Node.getData(fieldNameChild));
                    fieldNameChild = Node.getNextSibling(fieldNameChild);
                }
                fieldNameNode = Node.getNextSibling(fieldNameNode);
            }
            return fieldNameValues;
        }
        catch (Exception ex)
        {
            throw new Exception("exception occured at collectFieldValues :" + ex.getMessage());
        }
    }

    //START METHOD PREPARESELECTSTRING
    private static String prepareSelectString(String selectItem, String firstString) throws Exception
    {
        String insertString = "";
        String optionString = "";
        String token = "";
        String tokenString = "";
        Vector options = new Vector();
        Vector values = new Vector();
        String optionToken = "";


        try
        {
            //START TOKENIZE STRING WITH ;

            StringTokenizer tokenizer = new StringTokenizer(selectItem, ";");

            // The option list is first split on semicolons, and each part is then split on commas
            // into one flat list.
            while (tokenizer.hasMoreTokens())
            {
                token = tokenizer.nextToken();
                options.add(token);
            }

            //START TOKENIZE STRING WITH COMMA
            for (int k = 0; k < options.size(); k++)
            {
                String option = (String) options.elementAt(k);
                StringTokenizer splitValues = new StringTokenizer(option, ",");
                while (splitValues.hasMoreTokens())
                {
                    optionToken = splitValues.nextToken();
                    values.addElement(optionToken);
                }
            }

            //START PUTTING THE ATTRIBUTES PROPERLY
            for (int k = 0; k < values.size(); k = k + 2)
            {
                tokenString = "<option value=\"" + ((String) values.elementAt(k)) + "\">" + ((String) values.elementAt(k + 1)) + "</option>";
                optionString = optionString + tokenString;
            }

            //START ADDING </select>
            optionString = optionString + "</select>";
            insertString = firstString + optionString;
            return insertString;
        }

        catch (Exception e)
        {
            throw new Exception("exception occured at prepareSelectString :" + e.getMessage());
        }
    }

    //START METHOD GETFINDZOOMPARAMETERS
    private static Vector getFindZoomParameters(int zoomlistFind, String putInputBox, int findPtr) throws Exception
    {
        Vector findLookupVector = new Vector();
        try
        {
            int firstFindnodeptr = Node.getFirstChild(zoomlistFind);
            // Both arrays are sized by the find zoomlist's child count and passed empty to
            // lookupProcess with the find template handle.
            int[] zoomFieldsfind = new int[Node.getNumChildren(zoomlistFind)];
            Vector zoomFieldChildsfind[] = new Vector[Node.getNumChildren(zoomlistFind)];
            // The first child handle, the child count and the find input boxes are passed, and
            // null goes where the main path passes field values.
            findLookupVector = lookup.lookupProcess(false, true, requestType, false, putInputBox, tableNameValue, 0, 0, noofFindZoomChilds, zoomlistFind, firstFindnodeptr, zoomFieldChildsfind, zoomFieldsfind, findPtr, null);
            return findLookupVector;
        }

        catch (Exception e)
        {
            throw new Exception("exception occured at getFindZoomParameters :" + e.getMessage());
        }
    }

    //START METHOD GETMAINZOOMPARAMETERS
    private static Vector getMainZoomParameters(int zoomlistMain, String firstFields, int noofZoomChilds, int nodePtr, Vector zoomFieldVector) throws Exception
    {
        Vector mainLookupVector = new Vector();
        try
        {
            int firstNodeptr = Node.getFirstChild(zoomlistMain);
            int[] zoomFieldsmain = new int[Node.getNumChildren(zoomlistMain)];
            // The arrays are sized by the main zoomlist's child count. The count is passed twice,
            // once where the related-table calls pass 0.
            Vector zoomFieldChildsmain[] = new Vector[Node.getNumChildren(zoomlistMain)];
            int noofChilds = noofZoomChilds;
            mainLookupVector = lookup.lookupProcess(true, false, requestType, false, firstFields, tableNameValue, noofZoomChilds, 0, noofChilds, zoomlistMain, firstNodeptr, zoomFieldChildsmain, zoomFieldsmain, nodePtr, zoomFieldVector);

            return mainLookupVector;
        }
        catch (Exception e)
        {
            throw new Exception("exception occured at getFindZoomParameters :" + e.getMessage());
        }
    }


    //START METHOD PREPARESTRINGFOR RELATEDTABLES
    private static Vector prepareStringForRelatedTables(String requestType, int soapdoc, Vector subHeadNames, int[] fieldNames, int[] zoomlistRelatedmatches, String tableNameValue, int nodePtr) throws Exception
    {
        String subHead = "";
        String insertString = "";
        String lastString = "";
        String buttonslastString = "";
        String relatedString = "";

        String pattern = "";

        Vector relatedFieldsVector = new Vector();
        Vector relatedbButtonFieldsVector = new Vector();

        // The static field list is replaced here and then by every collectFieldValues call in the
        // loop.
        fieldNameValues = new Vector();
        Vector finalVector = new Vector();
        Vector lookupVector = new Vector();
        Vector relatedVector = new Vector();


        try
        {
            //LOOP THE LIST NO.OF TIMES THERE ARE SUBHEADS
            for (int i = 0; i < subHeadNames.size(); i++)
            {
                //GET EACH SUBHEAD ELEMENT
                subHead = (String) subHeadNames.elementAt(i);

                //START CALLING COLLECTFIELDVALUES TO GET FIELDNAME VALUES
                fieldNameValues = collectFieldValues(soapdoc, i, fieldNames);

                //START FIND NOOF CHILDS FOR RELATED TABLES ZOOMLIST
                int childs = Node.getNumChildren(zoomlistRelatedmatches[i]);


                //CHECK IF THERE IS TO BE ANY SUBLINK FOR FIELDNAME ELEMENT OR NOT
                if (childs == 0)
                {
                    // Type 2 builds related fields with the heading as table name and aggregation
                    // on, so their bindings carry the heading as a prefix. Its buttons are kept in
                    // a separate list.
                    if (requestType.equals("2"))
                    {
                        pattern = "<type2><enterfields>";
                        fieldsString = getSecondFields(nodePtr, pattern, fieldNameValues, subHead, true);

                        insertString = fieldsString;


                        //PREPARE STRING FOR BUTTONFIELDS FOR TYPE2
                        pattern = "<type2><buttonfields>";
                        buttonsString = createButtonFields(nodePtr, pattern, fieldNameValues);
                        // Buttons are added at index i for type 2 only, so
                        // relatedbButtonFieldsVector stays empty for types 5 and 6.
                        relatedbButtonFieldsVector.add(i, buttonsString);

                    }
                    else if (requestType.equals("5"))
                    {
                        //PREPARE STRING FOR BUTTONFIELDS FOR TYPE5
                        pattern = "<type5><buttonfields>";
                        buttonsString = createButtonFields(nodePtr, pattern, fieldNameValues);
                        pattern = "<type5><fieldnames>";
                        fieldsString = getSecondFields(nodePtr, pattern, fieldNameValues, tableNameValue, false);
                        //PREPARE STRING FORTYPE5 TAGS
                        pattern = "<type5><tabxml>";
                        // Types 5 and 6 wrap each related table's buttons and fields in a tabxml
                        // block with its heading and the main table name.
                        insertString = getTabXml(nodePtr, pattern, subHead, buttonsString, tableNameValue, fieldsString);
                    }

                    else
                    {
                        pattern = "<type6><buttonfields>";
                        buttonsString = createButtonFields(nodePtr, pattern, fieldNameValues);
                        pattern = "<type6><fieldnames>";
                        fieldsString = getSecondFields(nodePtr, pattern, fieldNameValues, tableNameValue, false);

                        pattern = "<type6><tabxml>";
                        insertString = getTabXml(nodePtr, pattern, subHead, buttonsString, tableNameValue, fieldsString);

                    }

                    // Each related table's markup is stored at its own index. The markup is joined
                    // in that order after the loop.
                    relatedFieldsVector.add(i, insertString);

                }

                //IF THERE IS TO BE ANY SUBLINK FOR FIELDNAME ELEMENT
                else
                {
                    //START CALLING LOOKUPPROCESS METHOD TO GET LOOKUP PROCESS CORRESPONDING
                    int noofChilds = childs;
                    int firstNodeptr1 = Node.getFirstChild(zoomlistRelatedmatches[i]);
                    int[] zoomFieldsRelated = new int[Node.getNumChildren(zoomlistRelatedmatches[i])];
                    Vector zoomFieldChildsRelated[] = new Vector[Node.getNumChildren(zoomlistRelatedmatches[i])];


                    //START COMPARE REQUESTTYPE
                    if (requestType.equals("2"))
                    {
                        pattern = "<type2><enterfields>";
                        fieldsString = getSecondFields(nodePtr, pattern, fieldNameValues, subHead, true);

                        //MAIN LOOKUP PROCESS
                        lookupVector = lookup.lookupProcess(true, false, requestType, true, fieldsString, subHead, 0, zoomlistRelatedmatches.length, noofChilds, zoomlistRelatedmatches[i], firstNodeptr1, zoomFieldChildsRelated, zoomFieldsRelated, nodePtr, fieldNameValues);
                        fieldsString = (String) lookupVector.elementAt(0);

                        finalLookup = (String) lookupVector.elementAt(1);

                        // Only type 2 adds each lookup to finalVector here, which is why type 2's
                        // result has a variable number of leading entries.
                        finalVector.addElement(finalLookup);
                        insertString = fieldsString;


                        //PREPARE STRING FOR BUTTONFIELDS FOR TYPE2
                        pattern = "<type2><buttonfields>";
                        buttonsString = createButtonFields(nodePtr, pattern, fieldNameValues);
                        relatedbButtonFieldsVector.add(i, buttonsString);

                    }

                    else if (requestType.equals("5"))
                    {
                        //PREPARE STRING FOR BUTTONFIELDS FOR TYPE5
                        pattern = "<type5><buttonfields>";
                        buttonsString = createButtonFields(nodePtr, pattern, fieldNameValues);
                        pattern = "<type5><fieldnames>";
                        fieldsString = getSecondFields(nodePtr, pattern, fieldNameValues, tableNameValue, false);


                        //MAIN LOOKUP PROCESS
                        lookupVector = lookup.lookupProcess(true, false, requestType, false, fieldsString, subHead, 0, zoomlistRelatedmatches.length, noofChilds, zoomlistRelatedmatches[i], firstNodeptr1, zoomFieldChildsRelated, zoomFieldsRelated, nodePtr, fieldNameValues);

                        fieldsString = (String) lookupVector.elementAt(0);
                        finalLookup = (String) lookupVector.elementAt(1);

                        //PREPARE STRING FOR TABXML TAGS FOR TYPE5
                        pattern = "<type5><tabxml>";
                        // Here the tab block wraps the fields after the lookup has been applied,
                        // not the fields as first built.
                        insertString = getTabXml(nodePtr, pattern, subHead, buttonsString, tableNameValue, fieldsString);

                    }

                    else
                    {
                        //PREPARE STRING FOR BUTTONFIELDS FOR TYPE6
                        pattern = "<type6><buttonfields>";
                        buttonsString = createButtonFields(nodePtr, pattern, fieldNameValues);
                        pattern = "<type6><fieldnames>";

                        fieldsString = getSecondFields(nodePtr, pattern, fieldNameValues, tableNameValue, false);


                        //MAIN LOOKUP PROCESS
                        lookupVector = lookup.lookupProcess(true, false, requestType, false, fieldsString, subHead, 0, zoomlistRelatedmatches.length, noofChilds, zoomlistRelatedmatches[i], firstNodeptr1, zoomFieldChildsRelated, zoomFieldsRelated, nodePtr, fieldNameValues);
                        fieldsString = (String) lookupVector.elementAt(0);
                        finalLookup = (String) lookupVector.elementAt(1);


                        //PREPARE STRING FOR TABXML TAGS FOR TYPE6
                        pattern = "<type6><tabxml>";
                        insertString = getTabXml(nodePtr, pattern, subHead, buttonsString, tableNameValue, fieldsString);
                    }

                    //ADDING DB DETAILS IN VECTOR
                    relatedFieldsVector.add(i, insertString);

                }
                //ADDING LOOKUP DB DETAILS IN VECTOR
                relatedVector.add(i, finalLookup);
            }

            //ADDING ALL THE LOOKUPS OF RELATED TABLES
            for (i = 0; i < relatedVector.size(); i++)
            {
                relatedString = relatedString + (String) (relatedVector.elementAt(i));
            }


            //ADDING ALL THE RELATED TABLES DB DETAILS
            for (i = 0; i < relatedFieldsVector.size(); i++)
            {
                lastString = lastString + (String) (relatedFieldsVector.elementAt(i));
            }

            //ADDING ALL THE BUTTONFIELDS
            for (i = 0; i < relatedbButtonFieldsVector.size(); i++)
            {
                buttonslastString = buttonslastString + ((String) (relatedbButtonFieldsVector.elementAt(i)));
            }

            // Type 2 returns its collected lookups followed by all related fields and all related
            // buttons.
            if (requestType.equals("2"))
            {
                finalVector.addElement(lastString);
                finalVector.addElement(buttonslastString);
                return finalVector;
            }

            else if (requestType.equals("5") || requestType.equals("6"))
            {
                finalVector.addElement(relatedString);
                finalVector.addElement(lastString);
                return finalVector;
            }
            // Any other type gets the Vector as it stands, without joined entries.
            return finalVector;
        }

        catch (Exception e)
        {
            throw new Exception("exception occured at prepareStringForRelatedTables :" + e.getMessage());
        }
    }

    //START METHOD GETTABXML
    private static String getTabXml(int nodePtr, String pattern, String subHead, String buttonsString, String tableNameValue, String fieldsString) throws Exception
    {
        String insertString = "";

        try
        {
            // The first child of the matched tabxml element is written as text, and its four
            // markers are filled in turn.
            int ptr = Find.firstMatch(nodePtr, pattern);
            insertString = lookup.findReplace(Node.writeToString(Node.getFirstChild(ptr), false), "_subhead", subHead);
            insertString = lookup.findReplace(insertString, "_buttonsString", buttonsString);
            insertString = lookup.findReplace(insertString, "_tableNameValue", tableNameValue);
            insertString = lookup.findReplace(insertString, "_fieldsString", fieldsString);
            return insertString;
        }

        catch (Exception e)
        {
            throw new Exception("exception occured at getTabXml :" + e.getMessage());
        }
    }
}

package com.valmeren.applicationconnector.sql;

import com.valmeren.security.ac.AccessControlObject;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.MethodDefinition;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * This class implements the application transaction logic for the database application connectors. This includes the
 * handling of metadata as well as update, constructor and validate methods.
 */
public class DBTransaction implements ApplicationTransaction {
    /**
     * Holds the write connection used by this transaction. A copy is held so that commit/abort can be forwarded to the
     * application.
     */
    private DBConnection writeConnection;

    /**
     * This reference is used in order to obtain read and write connections as well as manage open problems with the
     * database.
     */
    private SQLMapper mapper;

    /**
     * The current user's credentials
     */
    private AccessControlObject userCredentials;

    /**
     * Logger taken from the mapper at construction; a logger the mapper switches to afterwards is
     * not picked up by this transaction.
     */
    private final CordysLogger m_logger;

    /**
     * Creates a new transaction object.
     * 
     * @param sqlMapper
     *          A reference to the mapper that initiated the transaction.
     * @param soapTx
     *          A reference to the SOAP transaction that holds the security context.
     */
    protected DBTransaction(SQLMapper sqlMapper, SOAPTransaction soapTx) {
        mapper = sqlMapper;
        userCredentials = soapTx.getUserCredentials();
        m_logger = mapper.getLogger();
    }

    /**
     * Commits all the updates performed within the transaction. This is valid only when the database
     * connection allows the transaction functionality.
     */
    public void commit() {
        // Does nothing when no update, DDL or audit call took a write connection, so a read-only
        // transaction commits without touching the pool.
        if (mapper.isReady() && writeConnection != null) {
            writeConnection.commitCurrentTransaction();
            // The write connection goes back to the pool here but the field keeps pointing at it.
            mapper.putWriteConnection(writeConnection);
        }
    }

    /**
     * Rollback a group of updates. This is valid only when the database connection allows the transaction
     * functionality.
     */
    public void abort() {
        // Mirrors commit: only a transaction that took a write connection has anything to roll
        // back or return.
        if (mapper.isReady() && writeConnection != null) {
            writeConnection.abortCurrentTransaction();
            mapper.putWriteConnection(writeConnection);
        }
    }

    /**
     * Finds out if this implementation participates in the SOAP transaction process. Based on the driver name, the
     * implementation type is checked. For the OLEDB driver, requests can be of the OleDBSQL or the generic DBSQL type;
     * for the JDBC driver, of the DBSQL or JDBCSQL type; otherwise only the BaanSQL type is accepted.
     * 
     * @param implementationNamespace
     *          The implementation type that was selected to match with this application transaction.
     * 
     * @return true if the current transaction can process request messages that match the specified type.
     */
    public boolean canProcess(String implementationNamespace) {
        String driverName = mapper.getDriver();
        // Any driver name other than OLEDB or JDBC falls through to the BaanSQL check. A null
        // driver name throws a NullPointerException here.
        if (driverName.equals("OLEDB"))
            return implementationNamespace.equals("OleDBSQL") || implementationNamespace.equals("DBSQL");
        else if (driverName.equals("JDBC"))
            return implementationNamespace.equals("DBSQL") || implementationNamespace.equals("JDBCSQL");
        else
            return implementationNamespace.equals("BaanSQL");
    }

    /**
     * Processes the request BodyBlock and uses the output parameter in order to place the response. This method is
     * called only when a request has been identified to belong to this application transaction.
     * 
     * @param request
     *          Access to the message passed to this application transaction.
     * @param response
     *          This must be filled in with the data returned upon a SOAP call.
     * 
     * @return true if this method succeeds in handling the request.
     */
    public boolean process(BodyBlock request, BodyBlock response) {
        // A mapper that is not ready is opened lazily on the first request; if opening throws, the
        // request fails with a fault instead of going on to use connections.
        if (!mapper.isReady()) {
            try {
                mapper.open(mapper.getProcessor());
            } catch (Exception ex) {
                response.createSOAPFault("Server.Implementation", "Database connection failed.");
                return false;
            }
        }
        // Checked after the lazy open so that a connection lost during opening is also reported as
        // a fault.
        if (mapper.isConnectionLost()) {
            response.createSOAPFault("Server.Implementation", "Failed to Connect to Database.");
            return false;
        }
        MethodDefinition mtdDef = request.getMethodDefinition();
        boolean ret = false;

        int impl = mtdDef.getImplementation();
        int req = request.getXMLNode();
        if (m_logger.isInfoEnabled())
            m_logger.info("Request received to the Service is ... \n" + Node.writeToString(req, true));
        // The implementation is duplicated into the request's tree and then unlinked, so the
        // handlers can move and change it without altering the shared method definition.
        int newImpl = Node.duplicateAndAppend(impl, impl, req);
        Node.unlink(newImpl);
        // Runs before the zero check below, so it can be called with a zero handle when the method
        // has no implementation.
        int implChild = Node.getFirstElement(newImpl);
        if (newImpl == 0) {
            int faultNode = response.createSOAPFault("Server.Implementation",
                    "Missing implementation in method " + mtdDef.getEntry().getDN());
            
            Node.getDocument(faultNode).createTextElement("errorcode",
                    "WCP-5-0001", faultNode);
            
            Node.getDocument(faultNode).createTextElement("errordescription",
                    "Unable to find implementation for the specified method", faultNode);
            return false;
        }
        // The local name of the implementation's first element selects the handler. An unknown
        // name runs no handler and returns false without a fault.
        String methodName = Node.getLocalName(implChild);
        if (m_logger.isDebugEnabled())
            m_logger.debug("Request is identified as " + methodName);

        if ("update".equals(methodName))
            ret = update(req, implChild, response);
        else if ("constructor".equals(methodName))
            ret = constructor(req, implChild, response);
        else if ("metadata".equals(methodName))
            ret = metadata(req, implChild, response);
        else if ("validate".equals(methodName))
            ret = validate(req, implChild, response);

        // The detached copy is deleted after the handler runs. The early return above skips this
        // step, but there newImpl is already zero.
        if (newImpl != 0)
            Node.delete(newImpl);
        if (m_logger.isInfoEnabled())
            m_logger.info("Response from the Service is . \n" + Node.writeToString(response.getXMLNode(), true));
        return ret;
    }

    /**
     * Perform the update using the application transaction. This is valid for all drivers, parameterised based on the
     * driver options. The request is a tuple node. A writeConnection is instantiated if it's not instantiated.
     * 
     * @param req
     *          The XML node that represent the SOAP tuple.
     * @param tuple
     *          The actual tuple node inside the <tt>req</tt> node.
     * @param response
     *          An out parameter for filling the response.
     * 
     * @return true if the update succeeds.
     */
    private boolean update(int req, int tuple, BodyBlock response) {
        // One write connection is taken lazily and reused by later updates, DDL and audit calls in
        // the same transaction, until commit or abort hands it back.
        if (writeConnection == null)
            writeConnection = mapper.getWriteConnection();

        int tupleNode = Node.getFirstChild(req);
        // The tuple is appended under the request's first child, which gives the connection the
        // request context while it writes.
        Node.appendToChildren(tupleNode, 0, tuple);
        if (writeConnection.update(tuple, userCredentials) < 0) {
            // The cast assumes every write connection from the mapper is a WCPDBConnection; any
            // other type throws a ClassCastException.
            if (((WCPDBConnection) writeConnection).getErrorCode() == WCPDBConnection.WCP_E_CONNECTION_FAILED) {
                mapper.getProblemMonitor().registerConnectionFailureProblem();
            }
            int faultDetail = response.createSOAPFault("Server.WriteError", "Database update failed");
            // The request tuple is moved under the fault detail, so the caller gets back the data
            // that failed to write.
            Node.appendToChildren(tupleNode, 0, faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errorcode",
                    "WCP-5-0031", faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errordescription",
                    "Unable to update the database", faultDetail);
            
            return false;
        }
        // On success the request tuple, now holding what the connection wrote into it, becomes the
        // response.
        Node.appendToChildren(tupleNode, 0, response.getXMLNode());
        return true;
    }

    /**
     * Perform the constructor using the application transaction. This is valid for all drivers, parameterised based on
     * the driver options. The request is a cursor node.
     * 
     * @param req
     *          The request node that represent the SOAP cursor.
     * @param cursor
     *          The actual cursor node inside the <tt>req</tt> node.
     * @param response
     *          An out parameter for filling the response.
     * 
     * @return true if the query succeeds.
     */
    private boolean constructor(int req, int cursor, BodyBlock response) {
        // A request without a cursor child gives 0 here, and the append below then works on a zero
        // handle.
        int cursorNode = Find.firstMatch(req, "fChild<cursor>");
        int parametersNode = -1;
        int parameter = -1;
        String value1, value2, value3;

        Node.appendToChildren(cursorNode, cursorNode, cursor);
        // parameterlist is preferred over parameters when both are present.
        if (Find.firstMatch(cursor, "fChild<parameterlist>") != 0)
            parametersNode = Find.firstMatch(cursor, "fChild<parameterlist>");
        else
            parametersNode = Find.firstMatch(cursor, "fChild<parameters>");
        for (parameter = Node.getFirstChild(parametersNode); parameter != 0; parameter = Node
                .getNextSibling(parameter)) {
            value1 = Node.getAttribute(parameter, "dt", null);
            value2 = Node.getAttribute(parameter, "dd", null);
            value3 = Node.getAttribute(parameter, "ct", null);
            // Only parameters that carry at least one of dt, dd or ct are copied on; the others
            // are skipped.
            if (value1 == null && value2 == null && value3 == null)
                continue;
            // The attributes are copied to every element in the whole request whose local name
            // matches the parameter. With two matches, for example, both get the same dt, dd and
            // ct.
            int[] array = Find.match(req, "?<" + Node.getLocalName(parameter) + ">");
            for (int i = 0; i < array.length; i++) {
                if (value1 != null)
                    Node.setAttribute(array[i], "dt", value1);
                if (value2 != null)
                    Node.setAttribute(array[i], "dd", value2);
                if (value3 != null)
                    Node.setAttribute(array[i], "ct", value3);
            }
        }
        // The parameters are emptied and the now-empty list is copied under the request's first
        // child.
        if (Node.getFirstChild(parametersNode) != 0)
            Node.delete(Node.getFirstChild(parametersNode), Node.getLastChild(parametersNode));
        Node.duplicateAndAppendToChildren(Node.getFirstChild(req), 0, parametersNode);
        
        
        // The dataset is created under the cursor's parent and then moved directly after the
        // cursor, where the success path below looks for it as the next sibling.
        int dataSet = Node.createElement("dataset", Node.getParent(cursor));
        Node.appendToChildren(cursor, cursor, dataSet);
        DBConnection connection = mapper.getReadConnection();
        if (m_logger.isDebugEnabled())
            m_logger.debug("Sending request to the connector " + Node.writeToString(cursor, true));

        int res = connection.query(cursor, userCredentials);

        // The error code is checked after every query, even a successful one, so a failed
        // connection is reported as soon as it is seen.
        if ((((WCPDBConnection) connection).getErrorCode()) == WCPDBConnection.WCP_E_CONNECTION_FAILED) {
            mapper.getProblemMonitor().registerConnectionFailureProblem();
        }
        // The read connection is returned to the pool before the result is looked at, so both the
        // fault path and the success path give it back.
        mapper.putReadConnection(connection);
        if (res < 0) {
            int faultDetail = response.createSOAPFault("Server.ReadError", "Database read failed");
            // Moves the dataset's error element, if the connection wrote one, into the fault
            // detail.
            Node.appendToChildren(Find.firstMatch(dataSet, "<dataset><error>"), 0, faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errorcode",
                    "WCP-5-0032", faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errordescription",
                    "Unable to read data", faultDetail);
            
            return false;
        }
        
        // The cursor goes into the response first and the dataset after it, keeping the order
        // cursor then dataset.
        Node.appendToChildren(cursorNode, cursorNode, response.getXMLNode());
        int dataSetNode = Node.getNextSibling(cursor);
        Node.appendToChildren(dataSetNode, 0, response.getXMLNode());
        return true;
    }

    /**
     * Execute a metadata operation.
     * 
     * @param newMtd
     *          The method definition node that contains the request parameters.
     * @param req
     *          An empty node for placing the method request.
     * @param response
     *          An out parameter for filling the response.
     * 
     * @return true if the query succeeds.
     */
    private boolean metadata(int newMtd, int req, BodyBlock response) {
        String name = Node.getLocalName(newMtd);
        if (m_logger.isDebugEnabled())
            m_logger.debug("Metadata request is " + name);

        String value = null;
        Document d = Node.getDocument(newMtd);
        int metaData = d.createElement("metadata");
        if (name.equals("GetTables")) {
            Node.setAttribute(metaData, "requestType", "getTables");
            Node.setAttribute(metaData, "tableCatalog", Node.getDataElement(newMtd, "tableCatalog", ""));
            Node.setAttribute(metaData, "tableSchema", Node.getDataElement(newMtd, "tableSchema", ""));
            Node.setAttribute(metaData, "tableName", Node.getDataElement(newMtd, "tableName", ""));
            Node.setAttribute(metaData, "tableType", Node.getDataElement(newMtd, "tableType", "TABLE"));
            Node.setAttribute(metaData, "fromPackage", Node.getDataElement(newMtd, "fromPackage", ""));
            Node.setAttribute(metaData, "toPackage", Node.getDataElement(newMtd, "toPackage", ""));
            Node.setAttribute(metaData, "fromModule", Node.getDataElement(newMtd, "fromModule", ""));
            Node.setAttribute(metaData, "toModule", Node.getDataElement(newMtd, "toModule", ""));
            Node.setAttribute(metaData, "language", Node.getDataElement(newMtd, "language", ""));
            value = Node.getDataElement(newMtd, "tableFilter", "");
            // Only gets here with a null value if getDataElement can return null despite the ""
            // default; then an empty filter is still set.
            if (value == null)
                Node.setAttribute(metaData, "tableFilter", "");
            else
                Node.setAttribute(metaData, "tableFilter", value);
        }
        else if (name.equals("GetTableInfo")) {
            Node.setAttribute(metaData, "requestType", "getTableInfo");
            Node.setAttribute(metaData, "tableCatalog", Node.getDataElement(newMtd, "tableCatalog", ""));
            Node.setAttribute(metaData, "tableSchema", Node.getDataElement(newMtd, "tableSchema", ""));
            Node.setAttribute(metaData, "tableName", Node.getDataElement(newMtd, "tableName", ""));
            // tableType defaults to TABLE, while every other missing field defaults to an empty
            // string.
            Node.setAttribute(metaData, "tableType", Node.getDataElement(newMtd, "tableType", "TABLE"));
            Node.setAttribute(metaData, "format", Node.getDataElement(newMtd, "format", ""));
            Node.setAttribute(metaData, "language", Node.getDataElement(newMtd, "language", ""));
        }
        else if (name.equals("GetPackages")) {
            Node.setAttribute(metaData, "requestType", "getPackages");
            Node.setAttribute(metaData, "fromPackage", Node.getDataElement(newMtd, "fromPackage", ""));
            Node.setAttribute(metaData, "toPackage", Node.getDataElement(newMtd, "toPackage", ""));
            Node.setAttribute(metaData, "language", Node.getDataElement(newMtd, "language", ""));
        }
        else if (name.equals("GetModules")) {
            Node.setAttribute(metaData, "requestType", "getModules");
            Node.setAttribute(metaData, "fromPackage", Node.getDataElement(newMtd, "fromPackage", ""));
            Node.setAttribute(metaData, "toPackage", Node.getDataElement(newMtd, "toPackage", ""));
            Node.setAttribute(metaData, "fromModule", Node.getDataElement(newMtd, "fromModule", ""));
            Node.setAttribute(metaData, "toModule", Node.getDataElement(newMtd, "toModule", ""));
            Node.setAttribute(metaData, "language", Node.getDataElement(newMtd, "language", ""));
        }
        else if (name.equals("GetProcedures")) {
            Node.setAttribute(metaData, "requestType", "getProcedures");
            Node.setAttribute(metaData, "procedureCatalog", Node.getDataElement(newMtd, "procedureCatalog", ""));
            Node.setAttribute(metaData, "procedureSchema", Node.getDataElement(newMtd, "procedureSchema", ""));
            Node.setAttribute(metaData, "procedureName", Node.getDataElement(newMtd, "procedureName", ""));
            Node.setAttribute(metaData, "language", Node.getDataElement(newMtd, "language", ""));
            value = Node.getDataElement(newMtd, "procedureFilter", "");
            if (value == null)
                Node.setAttribute(metaData, "procedureFilter", "");
            else
                Node.setAttribute(metaData, "procedureFilter", value);
        }
        else if (name.equals("GetProcedureInfo")) {
            Node.setAttribute(metaData, "requestType", "getProcedureInfo");
            Node.setAttribute(metaData, "procedureCatalog", Node.getDataElement(newMtd, "procedureCatalog", ""));
            Node.setAttribute(metaData, "procedureSchema", Node.getDataElement(newMtd, "procedureSchema", ""));
            Node.setAttribute(metaData, "procedureName", Node.getDataElement(newMtd, "procedureName", ""));
            Node.setAttribute(metaData, "language", Node.getDataElement(newMtd, "language", ""));
        }
        else if (name.equals("ExecuteDDL")) {
            Node.delete(metaData);
            return setMetaData(newMtd, response);
        }
        else if (name.equals("CreateAuditTable")) {
            Node.delete(metaData);
            return createAuditTable(newMtd, response);
        }
        else if (name.equals("PurgeAuditTable") || name.equals("PurgeAuditData")) {
            Node.delete(metaData);
            return purgeAuditTable(newMtd, response);
        }
        else {
            // For any other name the prepared metadata element is dropped; each named child of the
            // request becomes an attribute on req, and req itself is sent as the metadata request.
            Node.delete(metaData);
            int child = 0;
            String childName = null;
            String childValue = null;
            // A child without a local name, such as a text node, is skipped. A repeated child name
            // overwrites the earlier attribute value.
            for (child = Node.getFirstChild(newMtd); child != 0; child = Node.getNextSibling(child)) {
                childName = Node.getLocalName(child);
                if (childName != null) {
                    childValue = Node.getDataWithDefault(child, "");
                    Node.setAttribute(req, childName, childValue);
                }
            }
            metaData = req;
        }
        boolean result = getMetadata(metaData, response);
        if (metaData != req)
            Node.delete(metaData);
        return result;
    }

    /**
     * Get metadata information.
     * 
     * @param metaData
     *          The metadata node that contains the request parameters.
     * @param response
     *          An out parameter for filling the response.
     * 
     * @return true if the query succeeds.
     */
    private boolean getMetadata(int metaData, BodyBlock response) {
        DBConnection connection = mapper.getReadConnection();
        int res = connection.getMetaData(metaData, userCredentials);

        if ((((WCPDBConnection) connection).getErrorCode()) == WCPDBConnection.WCP_E_CONNECTION_FAILED) {
            mapper.getProblemMonitor().registerConnectionFailureProblem();
        }
        mapper.putReadConnection(connection);
        if (res < 0) {
            int faultNode = response.createSOAPFault("Server.ReadError", "Could not read metadata");
            
            Node.getDocument(faultNode).createTextElement("errorcode",
                    "WCP-5-0033", faultNode);
            
            Node.getDocument(faultNode).createTextElement("errordescription",
                    "Unable to read metadata of the specified database object", faultNode);
            
            return false;
        }
        // A response tuple is built only when the connection put a result under the metadata node;
        // an empty result gives a successful but empty response.
        if (Node.getFirstChild(metaData) != 0) {
            Document doc = Node.getDocument(metaData);
            int tuple = doc.createElement("tuple", response.getXMLNode());
            int old = doc.createElement("old", tuple);
            // The first result element is wrapped as tuple/old in the response.
            Node.appendToChildren(Node.getFirstChild(metaData), 0, old);
        }
        return true;
    }

    /**
     * Validate a given database command. This is valid for all drivers, parameterised based on the driver options.
     * 
     * @param req
     *          The XML node that represent the SOAP request.
     * @param validate
     *          The actual validate node inside <tt>req</tt> node.
     * @param response
     *          An out parameter for filling the response.
     * 
     * @return true if the validation succeeds.
     */
    private boolean validate(int req, int validate, BodyBlock response) {
        DBConnection connection = mapper.getReadConnection();
        int query = Node.getFirstChild(req);

        // The validate element is moved under the request's first child before the command is
        // checked.
        Node.appendToChildren(query, 0, validate);
        int res = connection.validateCommand(validate);

        if ((((WCPDBConnection) connection).getErrorCode()) == WCPDBConnection.WCP_E_CONNECTION_FAILED) {
            mapper.getProblemMonitor().registerConnectionFailureProblem();
        }
        mapper.putReadConnection(connection);
        if (res < 0) {
            int faultDetail = response.createSOAPFault("Server.ValidationError", "Query Validation failed");
            // The validate element is moved into the fault detail, so the command that failed is
            // returned with the fault.
            Node.appendToChildren(validate, 0, faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errorcode",
                    "WCP-5-0034", faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errordescription",
                    "Invalid query", faultDetail);
            
            return false;
        }
        // Here the validate element is copied into the response, not moved, so the request's tree
        // keeps its own copy.
        Node.duplicateAndAppendToChildren(validate, 0, response.getXMLNode());
        return true;
    }

    /**
     * Executed the DDL command inside the request metadata in order to set the metadata.
     * 
     * @param req
     *          The XML node that represent the SOAP request.
     * @param response
     *          An out parameter for placing the response.
     * 
     * @return true if the metadata was successfully processed.
     */
    private boolean setMetaData(int req, BodyBlock response) {
        if (writeConnection == null)
            writeConnection = mapper.getWriteConnection();

        if (writeConnection.DDLCommand(req) < 0) {
            if (((WCPDBConnection) writeConnection).getErrorCode() == WCPDBConnection.WCP_E_CONNECTION_FAILED) {
                mapper.getProblemMonitor().registerConnectionFailureProblem();
            }
            int faultDetail = response.createSOAPFault("Server.Write Error", "Could Not Create or Modify Database Objects");
            Node.appendToChildren(req, 0, faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errorcode",
                    "WCP-5-0035", faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errordescription",
                    "Unable to create or modify database objects", faultDetail);
            
            return false;
        }
        // Only the first child of the DDL request is moved into the response.
        Node.appendToChildren(Node.getFirstChild(req), 0, response.getXMLNode());
        return true;
    }

    /**
     * Creates the audit table through the write connection. A result of 1 means the table already exists.
     */
    private boolean createAuditTable(int req, BodyBlock response) {
        if (writeConnection == null)
            writeConnection = mapper.getWriteConnection();

        int res = response.getXMLNode();
        int ret = writeConnection.createAuditTable(req);
        // Negative means failure, 1 means the table already existed, and any other non-negative
        // value is a plain success with an empty response.
        if (ret < 0) {
            if (((WCPDBConnection) writeConnection).getErrorCode() == WCPDBConnection.WCP_E_CONNECTION_FAILED) {
                mapper.getProblemMonitor().registerConnectionFailureProblem();
            }
            int faultDetail = response.createSOAPFault("Server.Write Error", "Error in audit table creation");
            Document doc = Node.getDocument(faultDetail);
            doc.createTextElement("AuditTableCreationError", "Can't create audit table ", faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errorcode",
                    "WCP-5-0036", faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errordescription",
                    "Unable to create audit table", faultDetail);
            
            
            return false;
        }
        else if (ret == 1) {
            Document doc = Node.getDocument(res);
            doc.createText("Audit table already exists", res);
        }
        return true;
    }

    /**
     * Purges the records of the audit table through the write connection.
     */
    private boolean purgeAuditTable(int req, BodyBlock response) {
        if (writeConnection == null)
            writeConnection = mapper.getWriteConnection();

        int res = response.getXMLNode();
        int ret = writeConnection.purgeAuditTable(req);
        if (ret < 0) {
            if (((WCPDBConnection) writeConnection).getErrorCode() == WCPDBConnection.WCP_E_CONNECTION_FAILED) {
                mapper.getProblemMonitor().registerConnectionFailureProblem();
            }
            int faultDetail = response.createSOAPFault("Server.Write Error", "Error in audit table purging");
            Document doc = Node.getDocument(faultDetail);
            doc.createTextElement("AuditTableError", "Can't purge audit table ", faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errorcode",
                    "WCP-5-0037", faultDetail);
            
            Node.getDocument(faultDetail).createTextElement("errordescription",
                    "Unable to purge records from the audit table", faultDetail);
            
            return false;
        }
        else {
            Document doc = Node.getDocument(res);
            doc.createText("Purging audit table success", res);
        }
        return true;
    }
}

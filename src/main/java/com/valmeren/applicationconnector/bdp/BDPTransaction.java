package com.valmeren.applicationconnector.bdp;

import com.valmeren.connector.nom.Connector;
import com.valmeren.connector.nom.SOAPMessage;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.MethodDefinition;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Handles the incoming SOAP requests for the BDP application connector.
 * An instance is created for each incoming SOAP request. Depending on the
 * implementation element of the method definition (translation, outbound
 * or inbound), the request is routed to the corresponding handler.
 */
public class BDPTransaction implements ApplicationTransaction
{  
    //Beginning of constants
    private static final int TRANSLATION = 1;    
    private static final int OUTBOUND = 0;  
    private static final String BUSINESS_DOCUMENT_PATH = "Cordys\\WCP\\Business Document\\";
    //end of constants
    private SOAPTransaction requestMessage = null;
    private Processor currentProcessor = null;
    private String currentUser = null;   
    private volatile boolean inboundType = false;   
    private StringBuffer errorString = null;   

    private static String processorDirectory = null;    
    private BDPMapper mapper;

    static CordysLogger bdpLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.BDP");

    protected BDPTransaction(SOAPTransaction request, Processor processor,String location,BDPMapper mapper)
    {
        requestMessage = request;
        currentUser = request.getUserCredentials().getOrganizationalUser();
        currentProcessor = processor; 
        this.mapper = mapper;
        location=location.trim();
        processorDirectory = BUSINESS_DOCUMENT_PATH.concat(location).concat("\\");
        processorDirectory = processorDirectory.trim();
        errorString = new StringBuffer("");
    }

    public void commit()
    {
    }

    public void abort()
    {
    }

    public boolean canProcess(String type)
    {
        return type.equals("BDP");
    }

    public boolean process(BodyBlock bodyBlock, BodyBlock response)
    {      
        if(bdpLogger.isInfoEnabled())bdpLogger.info("Request received to the BDP Service is ..."+ Node.writeToString(bodyBlock.getXMLNode() , true) );
        boolean ret = false;
        bodyBlock.getSOAPTransaction();
        MethodDefinition methodDefinition = bodyBlock.getMethodDefinition();
        int bodyNode = bodyBlock.getXMLNode();
        int implementation = Node.getFirstElement(methodDefinition.getImplementation());
        if(implementation == 0)
        {
            int detail = throwError("Server.Implementation","Missing implementation in method " + methodDefinition.getEntry().getDN(), response);
            Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0001",detail);
            Node.getDocument(detail).createTextElement("errordescription", "No implementation found for the specified method",detail);
            return false;
        }
        String requestType = Node.getLocalName(implementation);
        if("translation".equals (requestType))
        {
            ret = toBizTalkHandler(bodyNode,response,TRANSLATION);
            if(!ret)
            {
                int detail = throwError("BIZTALK.TRANSLATION","Error at translation.",response); 
                Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0020",detail);
                Node.getDocument(detail).createTextElement("errordescription", "Unable to translate",detail);
            }
        }
        else if("outbound".equals(requestType))
        {
            ret = toBizTalkHandler(bodyNode,response,OUTBOUND);
            if(!ret)
            {
                int detail = throwError("BIZTALK.OUTBOUND","Error at outbound. Could Not submit to Server.",response);
                Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0021",detail);
                Node.getDocument(detail).createTextElement("errordescription", "Unable to submit to server: Error at outbound",detail);
            }
        }
        else if("inbound".equals(requestType))
        {
            ret = inbound(bodyNode);
            if(!ret)
            {
                int detail = throwError("BIZTALK.INBOUND","Error at inbound.",response);
                Node.getDocument(detail).createTextElement("errorcode", "WCP-5-0022",detail);
                Node.getDocument(detail).createTextElement("errordescription", "Error at inbound",detail);
            }
        }
        else 
        {
            writeToSpy("BIZTALK", "Unable to find implementation for the specified method");
        }
        if(bdpLogger.isInfoEnabled())bdpLogger.info("Response from the BDP Service is ..." + Node.writeToString(bodyBlock.getXMLNode(), true)); 
        return ret;
    }

    private static boolean staysInsideDirectory(String relativePath)
    {
        String[] segments = relativePath.split("[\\\\/]");
        int depth = 0;
        for (int i = 0; i < segments.length; i++)
        {
            String segment = segments[i].trim();
            if (segment.equals(".."))
            {
                depth--;
                if (depth < 0) return false;
            }
            else if (segment.length() > 0 && !segment.equals("."))
            {
                depth++;
            }
        }
        return true;
    }

    private static void writeToSpy(String subject, String message)
    {
        if(bdpLogger.isDebugEnabled())bdpLogger.debug("subject is :" + subject + "message is :" + message);
    }

    private int throwError(String subject, String message, BodyBlock response)
    {
        return response.createSOAPFault(subject, message + errorString.toString());
    }

    public boolean inbound(int bodyNode)  {
        boolean ret = false;        
        if("folder".equals(Node.getName(Node.getFirstChild(bodyNode))))
        {
            int folderNode = Node.getFirstChild(bodyNode);
            String path = Node.getDataElement(bodyNode, "folder","");  
            String version = Node.getAttribute(folderNode,"version","isv");
            if(!staysInsideDirectory(path.trim()))
            {
                errorString.append(" Invalid folder " + path);
                return false;
            }
            if(version.compareTo("organization") !=0) version=new String("isv");           
            String subject = new String("BIZTALK");
            int dataNode = Find.firstMatch(bodyNode, "?<data>");           
            int tuple = 0;
            int updateMethod = 0;
            int soapResponse = 0;
            int xmlStoreResponseBody =0;
            int xmlStoreFirstChild =0;
            int tupleNodeResponse =0;
            int soapMethod = 0;
            int newFile =0;            
            int body = 0;            
            subject = Node.getDataElement(bodyNode,"subject","BIZTALK");
            Connector connector = null;
            int responseNode =0;
            try
            {
                connector = mapper.getBDPConnector();
                if(connector == null)
                {
                    errorString.append(" Could not create connector-pool, try restarting soap-processor.");
                    return false ;  
                }
                if(!connector.isOpen())
                    connector.open();
                writeToSpy("BIZTALK", "Trying to put in the XML store");
                currentProcessor.getOrganization();
                updateMethod = connector.createSOAPMethod(currentProcessor.getOrganization(),
                        "http://schemas.cordys.com/1.0/xmlstore", "UpdateXMLObject");
                int user = Find.firstMatch(Node.getParent(Node.getParent(updateMethod)),"?<user>");
                int sender = Node.getParent(user);
                Node.delete(user);
                user = Node.getDocument(sender).createTextElement("user",currentUser,sender);
                tuple =Node.getDocument(sender).createElement("tuple",updateMethod);
                path = path.trim();
                Node.setAttribute(tuple,"key",processorDirectory.concat(path));
                Node.setAttribute(tuple,"version",version); 
                Node.setAttribute(tuple,"unconditional","true");
                newFile = Node.getDocument(sender).createElement("new",tuple);

                //Find the first child and check if its an XML.
                int chekNode = Node.getFirstChild(dataNode);
                String chekForNode = Node.writeToString(chekNode,false);
                try
                {
                    chekNode = Node.getDocument(dataNode).load(chekForNode.getBytes());
                    Node.delete(chekNode);
                }
                catch (Exception exception)
                {
                    errorString.append(" The data is not in proper XML.");
                    throw exception;
                }
                Node.duplicateAndAppendToChildren(Node.getFirstChild(dataNode),Node.getFirstChild(dataNode),newFile);
                soapResponse = connector.sendAndWait(Node.getParent(updateMethod));
                mapper.putBDPConnector(connector);
                connector=null;
                xmlStoreResponseBody = SOAPMessage.getBodyNode(soapResponse);
                xmlStoreFirstChild = Node.getFirstElement(xmlStoreResponseBody);
                if( Node.getName(xmlStoreFirstChild).compareTo("SOAP:Fault")==0 )
                { 
                    writeToSpy("BIZTALK", "not an xml");  
                    ret= false;
                }
                else
                {               
                    int chekTuple=0;
                    chekTuple = Node.getFirstChild(xmlStoreFirstChild );
                    if(chekTuple == 0)
                    {
                        ret = false; 
                        //got error: Could Not write..
                        errorString.append(" Could Not write XML Object at " + path);
                    }
                    else
                    {
                        writeToSpy( subject, path);                       
                        ret = true;
                    }
                }
            } catch (Exception exception)
            {
                writeToSpy("BIZTALK",exception.toString()); 
                if(connector!=null)
                {
                    mapper.putBDPConnector(connector);
                    connector=null;
                }
                return false;
            }            
            finally
            {
                if(updateMethod != 0) 
                {
                    Node.delete(Node.getRoot(updateMethod));                    
                }
                if(soapResponse!=0) Node.delete(soapResponse);
            } 
            if(connector!=null)
            {
                mapper.putBDPConnector(connector);
                connector=null;
            }
            return ret;
        }
        //Starts here->if folder is absent.       
        String subject = Node.getDataElement(bodyNode,"subject","BIZTALK");      
        writeToSpy("subject", subject);
        int dataNode = Find.firstMatch(bodyNode, "?<data>");
        String content = Node.writeToString(Node.getFirstChild(dataNode),false);
        writeToSpy(subject,content);
        ret = true;
        return ret;
    }

    private boolean toBizTalkHandler(int bodyNode, BodyBlock response,int type)
    {
        boolean ret = false;       
        String channel = Node.getDataElement(bodyNode,"channel","");       
        if(channel.compareTo("") == 0)
        {
            errorString.append(" Error at the channel specification.");
            return false;
        }

        int documentNode = 0;
        int documentPathNode = 0;
        documentNode = Find.firstMatch(bodyNode,"fChild<document>");
        documentPathNode = Find.firstMatch(bodyNode,"fChild<documentPath>");
        if(documentNode != 0 && documentPathNode != 0){           
            errorString.append(" Provide either document or documentPath tag not both.");
            return false;
        }
        if(documentNode !=0)
        {
            String strDocument = null;
            int data = 0;
            data = Node.getFirstChild(documentNode);
            if(data != 0)
            {
                int chekNode = 0;
                strDocument = Node.writeToString(data,false);                
                //check if the data is  in xml format.
                try
                {
                    chekNode = Node.getDocument(data).load(strDocument.getBytes());
                    Node.delete(chekNode);
                    writeToSpy("BIZTALK",strDocument);
                    return documentTranslate(bodyNode,strDocument,channel,response,type);                    
                } catch (Exception exception)
                {
                    errorString.append(" Expecting XML.");
                    return false;
                }
            }

        }
        else if(documentPathNode != 0)
        {
            String documentPath = Node.getDataElement(bodyNode,"documentPath","");
            String version = Node.getAttribute(documentPathNode,"version","isv");
            if(version.compareTo("organization") !=0) version=new String("isv");
            return documentTranslate(bodyNode,documentPath,channel,version,response,type); 
        }
        else
        {
            errorString.append(" Expecting tag name document or documentPath.");
        }
        return ret;
    }

    private static int translate(String docType, String schemaNS, String httpService, int root)
    {
        return BizTalkInterchange.translate(docType, schemaNS, httpService, root);
    }

    private static int outBound(String docType, String schemaNS, String httpService)
    {
        return BizTalkInterchange.outBound(docType, schemaNS, httpService);
    }

    private synchronized static  boolean documentTranslate(int requestNode,String document,String channelName, BodyBlock response,int type ) {
        boolean ret = false;
        int responseNode = 0;
        if(document == null)return false;
        if(type== TRANSLATION)
        {
            responseNode =  translate(document,channelName,"",requestNode);            
            if (responseNode == -1 || responseNode == 0)
            {
                writeToSpy("BIZTALK", "Error at Translation");                
                ret =  false;
            }   
            else
            {
                Node.appendToChildren(responseNode,0,response.getXMLNode());  
                ret = true;
            }
        }       
        if(type ==OUTBOUND )
        {
            responseNode = outBound(document,channelName,"");
            if(responseNode < 0) 
            {
                writeToSpy("BIZTALK","Error at Outbound"); 
                ret =  false;
            }
            else ret=true;
        }
        return ret;
    }

    private boolean documentTranslate(int requestNode,String documentPath,String channelName,String version,BodyBlock response,int type )
    {
        boolean ret = false;
        int tuple =0 ;
        String key=null;
        int getXmlObjectMethod =0;
        int soapResponse=0;
        int file = 0;
        int xmlStoreResponseBody=0;
        int xmlStoreFirstChild=0;
        int tupleNodeResponse =0;
        int  soapMethod =0;
        int data = 0;
        int user =0;
        int sender =0;
        if(documentPath == null || !staysInsideDirectory(documentPath.trim()))
        {
            errorString.append(" Invalid documentPath " + documentPath);
            return ret;
        }
        Connector connector = null;
        int responseNode = 0;
        try
        {            
            connector =  mapper.getBDPConnector();            
            if(connector == null)
            {
                errorString.append(" Could not create connector-pool, try restarting soap-processor.");
                return ret ;  
            }
            if(!connector.isOpen())
                connector.open();
            writeToSpy("BIZTALK","Trying to Read from XML store");
            currentProcessor.getOrganization();
            getXmlObjectMethod = connector.createSOAPMethod(currentProcessor.getOrganization(),
                    "http://schemas.cordys.com/1.0/xmlstore", "GetXMLObject");
            user = Find.firstMatch(Node.getParent(Node.getParent(getXmlObjectMethod)),"?<user>");
            sender = Node.getParent(user);
            Node.delete(user);
            user = Node.getDocument(sender).createTextElement("user",currentUser,sender);
            documentPath = documentPath.trim();
            file =Node.getDocument(sender).createTextElement("key",processorDirectory.concat(documentPath),getXmlObjectMethod);
            Node.setAttribute(file,"version",version); 
            soapResponse = connector.sendAndWait(Node.getParent(getXmlObjectMethod));
            mapper.putBDPConnector(connector);  
            connector=null;              
            xmlStoreResponseBody = SOAPMessage.getBodyNode(soapResponse);
            xmlStoreFirstChild = Node.getFirstElement(xmlStoreResponseBody);            
            if( Node.getName(xmlStoreFirstChild).compareTo("SOAP:Fault")== 0 )
            { 
                writeToSpy("BIZTALK", "Not an xml"); 
                return false;
            }
            else
            {   
                tupleNodeResponse = Node.getFirstChild(xmlStoreFirstChild );              
                data = Node.getFirstChild(tupleNodeResponse);
                String strDocument = Node.writeToString(Node.getFirstChild(data),false);
                if(strDocument  != null && strDocument.compareTo("") != 0) 
                    ret = documentTranslate(requestNode,strDocument,channelName,response,type);
                else
                {
                    errorString.append(" The Requested document was either not found or is empty document");                    
                    ret=false;
                }
            }
        } catch (Exception exception)
        {
            if(bdpLogger.isErrorEnabled())bdpLogger.error("Exception", exception);
        }
        finally
        {
            if(getXmlObjectMethod != 0) Node.delete(Node.getRoot(getXmlObjectMethod));
            if(soapResponse!= 0) Node.delete(soapResponse);
        }
        if(connector!= null)
        {
            mapper.putBDPConnector(connector);
            connector=null;
        }
        return ret;
    }
}

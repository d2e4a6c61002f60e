/*
 * Serves SOAP requests for two namespaces. canProcess records which one in OP_MODE, and process
 * reads it later, so both calls must happen in that order on the same instance. For "UDDI", the
 * request element's local name picks a handler class in this package, which then fills the
 * response. For "Invoke", a copy of the SOAP envelope template from the method implementation is
 * sent to its service URI, and the reply is written into the response. Failures become SOAP faults
 * carrying an exception detail element, and process then returns false.
 */
package com.valmeren.applicationconnector.uddi;

import com.valmeren.directory.soap.DN;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

class UDDITransaction implements ApplicationTransaction 
{
       
        private SOAPTransaction soapTransaction;
        private Processor processor;
        private DN userdn;
        /**
         * Prefix for the handler class name, so a request element <FindBusiness> loads
         * com.valmeren.applicationconnector.uddi.FindBusiness; the trailing dot is needed for that
         * join.
         */
        static final String packageName = "com.valmeren.applicationconnector.uddi.";
        /**
         * Stays 0 until canProcess matches a namespace. With 0, process runs neither branch,
         * leaves the response untouched and still returns true.
         */
        private int OP_MODE = 0;
        private SecurityContext sContext;
        
        static CordysLogger uddiLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.UDDICallService");
        
        UDDITransaction(Processor soapProcessor, SOAPTransaction soapTransaction)
        {
            this.processor=soapProcessor;
            this.soapTransaction=soapTransaction;
        }
        
        public void abort () {};
        
        public  void commit () {};
        
        
        /**
        * This method informs the Processor whether
        * there is an ApplicationTransaction interested in handling this
        * soap request.
        */
        public boolean canProcess (String namespace) {  
           // Only these two exact, case-sensitive namespace strings are accepted; any other
           // namespace leaves OP_MODE as it was.
           if ("UDDI".equals(namespace))
           {
           	OP_MODE = 1;
           }
           else
           	if ("Invoke".equals(namespace))
           	{	
           		OP_MODE = 2;
           	} else 
           	{	
             return false;
            }  
        return true;
        }
        
        
        /** 
        * Perform the processing of the SOAPTransaction.
        */
        public boolean process (BodyBlock requestBodyBlock, BodyBlock responseBodyBlock) {
        int request = requestBodyBlock.getXMLNode(), response = responseBodyBlock.getXMLNode();
        int implementation=requestBodyBlock.getMethodDefinition().getImplementation();
         
        try {
        	
        	// Log the incoming request
        	if (uddiLogger.isInfoEnabled()){
        	  uddiLogger.info("Request received to UDDI Service is ...\n"+Node.writeToString(request,true));
        	}
            
            // Get the security context from the SOAPTransaction
            sContext = new SecurityContext(soapTransaction,processor);
            
             // If UDDI Transaction is to be processed  
            if(OP_MODE == 1){
            	if (uddiLogger.isDebugEnabled()){
            		uddiLogger.debug("Processing the Request");
            	}
            	
        	 execute(request,response);
        	 
        	 if (uddiLogger.isInfoEnabled()){
                  uddiLogger.info("Response  is \n"+Node.writeToString(response,true));
               }
        	 
        	 // Returning here skips the general response log at the end, so UDDI responses are
        	 // logged once.
        	 return true;
          
            }else 
            // Invoke the Web Services at Runtime 
            if(OP_MODE == 2){
                
             if (uddiLogger.isDebugEnabled()){
             	uddiLogger.debug("Executing a Request at Runtime");
             }
             execute(request, response, implementation);
            }
             
        } catch (UDDICallException e) {
            
            if (uddiLogger.isErrorEnabled()){
               uddiLogger.error("UDDICallException",e);
            }
            // createSOAPFault returns the fault's detail node, under which the exception text is
            // added.
            int detail = responseBodyBlock.createSOAPFault(e.getFaultCode(),e.getMessage());
            // A supplied detail is preferred over the exception's string form.
            if (e.getDetail()!= null){
                Node.createTextElement("exception", ""+ e.getDetail(),detail);
            } else {
                Node.createTextElement("exception", "" + e,detail);
            }   
        return false;
            
     } catch (WebServiceInvocationException e) {
            
            if (uddiLogger.isErrorEnabled()){
               uddiLogger.error("WebServiceInvocationException",e);
            }
            int detail = responseBodyBlock.createSOAPFault(e.getFaultCode(),e.getMessage());
            Node.createTextElement("exception", "" + e ,detail);  
        return false;
              
     } catch (Exception e) {
     	
            // Any other exception, including a ClassCastException from a handler class of the
            // wrong type, becomes a Server.Internal fault without being logged.
            int detail=responseBodyBlock.createSOAPFault("Server.Internal", e.getMessage());
            Node.createTextElement("exception", "" + e ,detail);
        return false;
     }
     
     if (uddiLogger.isInfoEnabled())
     	uddiLogger.info("Response from UDDI Service is ... \n"+Node.writeToString(response,true));
                
        return true;
        }
        
 /**
 * Execute a Web Service Call
 **/   
 private void execute (int request, int response,int implementation) throws WebServiceInvocationException 
    {
    
      int soapRequestTemplate = Find.firstMatch(implementation,"<implementation><operation ><soaprequest><soap:Envelope>");
      // The template is copied so the implementation's own envelope is not changed; the copy is
      // deleted in the finally block whether or not invocation succeeds.
      int duplicate = Node.duplicate(soapRequestTemplate);
      int methodNode = Node.getFirstChild(Find.firstMatch(duplicate,"<soap:Envelope><soap:Body>"));
      String methodName = Node.getName(methodNode);
      // The incoming request is renamed to the template's body method, so a template body holding
      // <GetQuote> gives a request element named GetQuote.
      Node.setName(request,methodName);
     
    SOAPRequest soapRequest = new SOAPRequest(request,duplicate);
    WebServiceInvoker invoker = new WebServiceInvoker(sContext);
    userdn=DN.getDN(soapTransaction.getUserCredentials().getOrganizationalUser());
    String userOrg=userdn.getParent().getParent().toString();
    
    // Set ServiceURI And Soap Action at runtime
    invoker.setServiceURI(Node.getData(Find.firstMatch(implementation,"<implementation><serviceuri>")));
    invoker.setSoapAction(Node.getData(Find.firstMatch(implementation,"<implementation><operation ><soapaction>")));
         
    try {
       // The request is serialized without pretty printing. Any failure, including one from
       // setResponse, is rethrown as a Server.Exception carrying only the message.
       SOAPResponse soapresponse = invoker.invoke(Node.writeToString(soapRequest.getSoapRequest(),false));
       soapresponse.setResponse(response);
       
       } catch(Exception e){
         throw new WebServiceInvocationException("Server.Exception",e.getMessage());
    
        } finally {
         
          Node.delete(duplicate);
        }
    }
    
 /**
 * Execute a UDDI Call specifically @ Design time
 **/   
 private void  execute(int request, int response) throws UDDICallException {
       
    // The local name drops any namespace prefix; it is trimmed before being joined to packageName.
    String methodName =  Node.getLocalName(request);
     
      if (uddiLogger.isDebugEnabled()) {
        uddiLogger.debug("Executing a "+ methodName) ;
      }
      
      methodName = packageName+methodName.trim();
      UDDIRequestHandler requestDispatcher  = null ;
      	try {	 
	  	    // The class needs a no-argument constructor reachable from this package and must
	  	    // extend UDDIRequestHandler; otherwise the cast fails.
	  	    requestDispatcher = (UDDIRequestHandler) Class.forName(methodName).newInstance();
           	// setEnvironment must come before handle, because it sets the request, the response,
           	// the security context and the static document shared by all handlers.
           	requestDispatcher.setEnvironment(sContext,request,response); 
	        requestDispatcher.handle();
      	} catch( ClassNotFoundException e) {
     		throw new UDDICallException("Server.Internal","Can not find class " + methodName);
      	} catch (InstantiationException e) {
        	throw new UDDICallException("Server.Internal",e.getMessage());
       	} catch (IllegalAccessException e) {
     	    throw new UDDICallException("Server.Internal",e.getMessage());
        } finally {
         requestDispatcher = null;	
        }
   }
 }

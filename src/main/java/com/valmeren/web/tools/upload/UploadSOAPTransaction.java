/*
 * Drives an upload request through the gateway transaction. prepare reads identity, context,
 * message id, receivers and timing from the preprocessor, and takes the request tree root from it.
 * It then checks the envelope before resolving the user and the destination. The preprocessor must
 * be an Upload and the analyzer an UploadEnvelopeAnalyzer, because both are cast.
 */
package com.valmeren.web.tools.upload;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.Native;
import com.valmeren.web.gateway.SOAPTransaction;
import com.valmeren.web.isapi.ExtensionControlBlock;

public class UploadSOAPTransaction extends SOAPTransaction{
	
	private int requestXMLRoot = 0;
	static CordysLogger uploadLogger=CordysLogger.getCordysLogger("Cordys.Integrator.Tools.Upload");
	
	public UploadSOAPTransaction(ExtensionControlBlock ecb,
			Upload uploadObj, UploadEnvelopeAnalyzer analyzer) {
		super(ecb, uploadObj, uploadObj, analyzer);
	}

	protected void prepare() {
        
        createConnection();
        
        this.osIdentity         = preprocessor.getOSIdentity( this );
        this.organizationalContext      = preprocessor.getOrganizationalContext( this );
        
        this.messageId          = preprocessor.getMessageId( this );
        // A null, empty or whitespace-only id is replaced by a fresh GUID.
        if( this.messageId == null || this.messageId.trim().length() == 0 )
        {
            this.messageId = Native.createGuid();
        }
        
        this.receiver           = preprocessor.getReceivers( this );
        this.noResponse         = preprocessor.getNoResponse( this );
        this.timeout            = preprocessor.getTimeout( this );
        
        
        Upload uploadCatalyst=(Upload)preprocessor;
        this.requestXMLRoot=uploadCatalyst.getRequestXMLRoot(this);
        analyzeClientRequest();
        determineOrganizationalUser();
        findRequestDestination();
        
    }
	
	private void analyzeClientRequest()
    {
	    UploadEnvelopeAnalyzer uploadAnalyzer = ((UploadEnvelopeAnalyzer)analyzer);
        
		// The analyzer decided validity when it was constructed. An invalid envelope raises a
		// Client.Invalid fault carrying the analyzer's error text, before the user and destination
		// are resolved.
		if (!uploadAnalyzer.isValidEnvelope())
        {
            if(uploadLogger.isWarningEnabled())
                uploadLogger.warn("Invalid SOAP Message,So raising SOAP Fault");
			raiseSOAPFault("Client.Invalid", uploadAnalyzer.getErrorMessage());
        }
       
    }

}

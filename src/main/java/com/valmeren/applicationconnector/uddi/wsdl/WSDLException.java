/*
 * Exception for WSDL parsing errors that carries a message and an optional fault code such as
 * "Client.Invalid".
 */
package com.valmeren.applicationconnector.uddi.wsdl;

public class WSDLException extends java.lang.Exception {

    
    private String faultCode;
  
    public WSDLException (String faultCode, String faultString) {
       super (faultString);
       this.faultCode = faultCode;
    }
    
    /**
     * Leaves the fault code null, so getFaultCode returns null.
     */
    public WSDLException (String faultString) {
        super (faultString);
     }
    
    public String getFaultCode() {
        return faultCode;
    }

}

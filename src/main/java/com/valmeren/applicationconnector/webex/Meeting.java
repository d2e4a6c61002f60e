package com.valmeren.applicationconnector.webex;

/**
 * Contract for building a WebEx request from a user request node and turning the WebEx reply into
 * a response node.
 */
interface Meeting{

	/**
     * This function will build the request for the service.
     */
     public String process(int prequest) throws Exception;

	 /**
     * This function will build the SOAP reply.
     */
     public int getSoapResp(int pWBXResp)throws Exception;



}

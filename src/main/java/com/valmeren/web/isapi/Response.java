package com.valmeren.web.isapi;

import com.valmeren.util.system.SecurityProperties;
import com.valmeren.web.gateway.EnvelopeAnalyzer;

/**
 * The Response class defines the response object for ISAPI.
 */
public class Response {

    /** The extension control block this response belongs to. */
    private ExtensionControlBlock ecb;

    // The length of the content
    private long contentLength = 0;

    // The headers for the response
    private HttpHeader responseHeader = new HttpHeader();

    // To check if the headers were send to lient
    private boolean isHeaderSendToClient = false;

    /**
     * The parent extension control block is passed into the constructor
     * .
     */
    Response( ExtensionControlBlock ecb) {
        this.ecb = ecb;
    }



    //**********************************************
    // METHODS
    //**********************************************

    /**
     * This method sets the content type.
     * @param contentType The contentType to send to the client.
     */
    public void setContentType( String contentType) {
        // Set the response header content type
        responseHeader.setHeader("Content-Type",contentType);
    }



    /**
     * This method sends the content type header directly to the client.
     * @param contentTypeBytes The contentType to send to the client.
     */
    public void setContentType( byte[] contentTypeBytes) {
        // Sent to the web server at once, bypassing the header list, and marks headers as sent so
        // the list is never written later.
        ecb.setResponseHeader("Content-Type: " + new String(contentTypeBytes) + "\r\n");
        isHeaderSendToClient = true;
    }



    /**
     * This method sends text to the client. Notice that a String is converted to
     * a byte array using the platform default encoding.
     * @param s The text to be send to the client.
     */
    public void write( String s) {

        // Send the information to the client
        this.write(s.getBytes());
    }



    /**
     * Write the given array of bytes to the client.
     * @param data The bytes to write.
     */
    public void write(byte[] data)
    {

        // Write the data to the socket
        if(!new Boolean(SecurityProperties.getProperty("outgoingtraffic", "com.gateway.header.strip")).booleanValue() )
        {
            /** The response headers are sent to the client
             *  when the first byte of some data is written to
             *  the client. This guarantees that the headers
             *  are send only once
             */
            if(!this.isHeaderSendToClient)
            {
                // The header list goes out only before the first write; headers set after that are
                // never sent.
                this.setResponseHeader(this.getHeader());
                this.isHeaderSendToClient = true;
            }
            ecb.writeClient( data );
        }
        else
        {
            // Stripping can change the body size, so the content length set earlier is adjusted
            // before the headers go out.
            data = EnvelopeAnalyzer.removeSenderAndReceiver(data);
            if(!this.isHeaderSendToClient)
            {
                // Only a length the caller already set is replaced; no length header is added when
                // none was set.
                if(this.getContentLength() >0 )
                {
                    this.setContentLength(data.length);
                }
                this.setResponseHeader(this.getHeader());
                this.isHeaderSendToClient = true;
            }
            ecb.writeClient(data);
         }
    }



    /**
     * To check if the response has been sent to client.
     * The response headers are sent automatically to the
     * client when the first byte of response information
     * is sent to the client.
     */
    public boolean isHeaderSendToClient()
    {
      return isHeaderSendToClient;
    }

    /**
     * To check if the endpoint is connected to gateway or not
     * @return true, if the endpoint is connected to gateway
     *         else  false
     */
    public boolean isClientConnected()
    {
      return ecb.getClientConnectionStatus();
    }




    /**
     * Call back function used to set the response header
     * on the ExtensionControlBlock.
     */
    void setResponseHeader(String responseHeader){
        ecb.setResponseHeader(responseHeader);
    }

    /**
     * Method to set the content Length of the response
     * @param contentLength Response content length
     */
    public void setContentLength(long contentLength){
      this.contentLength = contentLength;
      // Also records the length as a header, overwriting an earlier value.
      this.responseHeader.setHeader("Content-Length",""+contentLength);
    }

    /**
     * Method to get the response header in the
     * format which the webserver can understand.
     */
    public String getHeader(){
      return this.responseHeader.toString();
    }

    /**
     * To set the response header
     * If the header is already there then the value is
     * overwritten with the new value
     * @param headerType ReponseHeader type value
     * @param headerValue ReponseHeader actual value
     */
    public void setHeader(String headerType,String headerValue){
      this.responseHeader.setHeader(headerType,headerValue);
    }
    /**
     * Method to obtain the ContentLength
     * @return contentLength Contentlength value
     *         0,   if not does not exist
     */
    public long getContentLength(){
      return this.contentLength;
    }
}

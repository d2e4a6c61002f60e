package com.valmeren.web.isapi;

import java.util.ArrayList;

/**
 * Http Header class holds the http headers.
 * This is used by the response header to maintain the headers.
 */
public class HttpHeader{

    /**
     * A list rather than a map keeps headers in insertion order when written out.
     */
    private  ArrayList headersList = new ArrayList();
    /**
     * Sets the Http Header.
     * If the HttpHeader with the argument already exists then it is overwritten
     * @param headerKey Http Header key
     * @param headerValue Http Header value
     */
    public void setHeader(String headerKey, String headerValue){
        // Lookup ignores case, so Content-Type and content-type are one header and the first
        // spelling is kept.
        HeaderEntry headerEntry = getHeaderEntry(headerKey);
        if(headerEntry == null){
            headerEntry = new HeaderEntry(headerKey, headerValue);
            headersList.add(headerEntry);
        }
        else{
            headerEntry.setValue(headerValue);
        }
    }
    /**
     * Get the Http Header.
     * @param headerKey Http Header key
     * @return headerValue Http Header value
     */
    public Object getHeader(String headerKey){
        // Returns null both when the key is missing and when it was stored with a null value.
        HeaderEntry headerEntry = getHeaderEntry(headerKey);
        if(headerEntry != null){
            return headerEntry.headerValue;
        }
        else{
            return null;
        }
    }

   /**
    * This method converts the Http Headers obtained into the
    * format such that the webserver can understand.
    * @return Http Header strinfied
    */
    public String toString(){
        StringBuffer httpHeaderBuffer = new StringBuffer();
        // Each entry ends with CRLF; no extra blank line is added after the last one.
        for(int index=0; index<headersList.size();index++){
            HeaderEntry headerEntry = (HeaderEntry)headersList.get(index);
            httpHeaderBuffer.append(headerEntry.toString());
        }
        return httpHeaderBuffer.toString();
    }


    /**
    * Private method to get the headerEntry
    * @param headerKey Http Header key
    * @return HeaderEntry if it exisits else null
    */
    private HeaderEntry getHeaderEntry(String headerKey){
        // Linear scan; header lists are expected to be short.
        for(int index=0; index<headersList.size();index++){
            HeaderEntry headerEntry = (HeaderEntry)headersList.get(index);
            if(headerEntry.equalsKey(headerKey)){
                return headerEntry;
            }
        }
        return null;
    }

   /*
    * Represents the HeaderEntry
    */
    private class HeaderEntry{
      private  final static String HEADER_SEPERATOR = ": ";
      private final static String HEADER_DELIMITER = "\r\n";

      private String headerKey;
      private String headerValue;

      /**
       * Constructor to create the headerEntry
       * @param headerKey Http Header key
       * @param headerValue Http Header value
       */
      HeaderEntry(String headerKey, String headerValue){
        this.headerKey = headerKey;
        this.headerValue = headerValue;
      }

     /**
      * Method to check if the header keys are equal
      * @param  headerKey Http Header key
      * @return true if the keys are equal
      *         else false
      */
      boolean equalsKey(Object headerKey){
        String temp = (String)headerKey;
        // Throws NullPointerException if the stored key is null, and a null argument never
        // matches.
        return this.headerKey.equalsIgnoreCase(temp);
      }

      /**
       * Method to set the headerValue
       * @param headerValue Http Header value
       */
      void setValue(String headerValue){
        this.headerValue = headerValue;
      }

      public boolean equals(Object headerKey){
        // Compares only keys, ignoring case; an argument of another type causes
        // ClassCastException.
        HeaderEntry temp = (HeaderEntry)headerKey;
        return this.headerKey.equalsIgnoreCase(temp.headerKey);
      }

        /**
         * Method to stringify the headerEntry
         * @ return headerEntry stringify of key, value pair
         */
        public String toString(){
            StringBuffer headerBuffer = new StringBuffer();
            // Example: key Content-Length and value 12 give "Content-Length: 12\r\n".
            headerBuffer.append(headerKey).append(HEADER_SEPERATOR).
                append(headerValue).append(HEADER_DELIMITER);
            return headerBuffer.toString();
        }
    }
}

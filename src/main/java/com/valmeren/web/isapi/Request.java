package com.valmeren.web.isapi;

import java.io.UnsupportedEncodingException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class defines the request object for ISAPI.
 */
public class Request {

    //*************************
    // ATTRIBUTES
    //*************************
    /** The extension control block this request belongs to. */ private ExtensionControlBlock ecb;
    /** The parsed parameters, keyed by name. */ private Dictionary parameters;
    /** The query string of the request. */ private String queryString;






    //*************************
    // CONSTRUCTORS
    //*************************
    /**
     * Constructor to create the request of an ExtensionControlBlock
     */
    Request( ExtensionControlBlock ecb ) {
        this.ecb = ecb;
    }








    //*************************
    // METHODS
    //*************************
    /**
     * Returns the content type for the request.
     */
    public String getContentType( ) {

        /** @todo Implement content-type functionality */
        return null;
    }

    public String getMethod() {
        return this.ecb.getMethod();
    }


    /**
     * This method returns the query string (not including the question
     * mark), URL decoded as UTF-8.
     * @return a (partial) URL as a String.
     */
    public String getQueryString() {
        // The raw string is fetched only once from the block and cached.
        if ( queryString == null ) {
            queryString = ecb.getQueryString();
        }
        try {
            // The cached value is replaced by its decoded form, so each call decodes it again; a
            // repeated call can turn a decoded %25 into a new escape.
            queryString = new String(URLDecoder.decodeURL(queryString), "UTF8");
        } catch ( UnsupportedEncodingException neverHappens) {};
        return queryString;
    }






    /**
     * This method reads one value of a parameter. When the <code>name</code> is
     * not found <code>null</code> is returned. Input parameters are taken
     * from the decoded query string.
     * @param name The name of the parameter to read.
     * @return The value of the parameter or null (when the name is not found).
     */
    public String getParameter( String name ) {

        String[] values = this.getParameterValues(name);
        return(values==null || values.length == 0) ? null : values[0];
    }



    /**
     * This method read all values of a parameter. When the <code>name</code> is
     * not found <code>null</code> is returned. Input parameters are taken
     * from the decoded query string.
     * @param name The name of the parameter to read.
     * @return An array of all the values of the parameter or null (when the name
     * is not found).
     */
    public String[] getParameterValues( String name ) {

        // Parsing happens once on first use; later calls read the cached table even if the query
        // string changes.
        if ( parameters == null ) {
            parameters = new Hashtable();
            StringTokenizer st = new StringTokenizer(
                            this.getQueryString(),"&"
            );
            while ( st.hasMoreElements() ) {
                String parameter = st.nextToken();
                // Get the parameter name and parameter value
                String parameterName = parameter;
                String parameterValue = "";
                int position = parameter.indexOf('=');
                // A token without '=' or starting with '=' is taken whole as the name with an
                // empty value; "a=1&a=2" gives a the values [1, 2].
                if ( position > 0 ) {
                    parameterName = parameter.substring(0,position);
                    parameterValue= parameter.substring(position+1, parameter.length() );
                }
                String[] values = (String[])parameters.get(parameterName);
                if ( values == null ) {
                    // Arrays grow by one per repeated name so values keep query order.
                    values = new String[]{parameterValue};
                } else {
                    String[] oldValues = values;
                    values = new String[oldValues.length+1];
                    System.arraycopy(oldValues,0,values,0,oldValues.length);
                    values[values.length -1] = parameterValue;
                }
                parameters.put( parameterName, values );

            }
        }
        return (String[])parameters.get(name);
    }



    /**
     * This method returns an enumeration of the names of the parameters in this
     * request. This is needed because there is no way to predict the names of the
     * parameters. Not only the standard HTTP parameter names can be available but
     * application specific names as well.
     * @return Enumeration of all the names.
     */
    public Enumeration getParameterNames( ) {

            // Make sure the parameters have been parsed
            if ( parameters == null ) {
                // Any name works here; the call only triggers the parsing.
                this.getParameterValues("");
            }
            return parameters.keys();
    }



    /**
     * This method returns the PathInfo (all but the script). PathInfo is the
     * remaining portion of the URI path, optionally followed by a query string.
     * @return A partial URL as String.
     */
    public String getPathInfo()
{
      return ecb.getPathInfo();
    }



    /**
     *This method returns the physical part of the path (not encoded) in the
     * current request.
     * @return The physical part of the path.
     *
     */
    public String getPathTranslated( ) {
            return ecb.getPathTranslated();
    }


    /**
     * This method retrieves an object variable.
     * @param variableName The name of the variable to retrieve.
     * @return The object value (may be null).
     */
    public String getServerVariable( String variableName ) {

        return ecb.getServerVariable( variableName);
    }





    /**
     *This method reads the number of bytes of information sent
     * by the client.
     * @return A byte array containing the sent information. An empty byte array
     * is returned when no data was send very likely because the request form
     * of the posting was missing.
     */
    public byte[] binaryRead()
    {
        return ecb.readData();
    }



    /**
     * This method returns the number of bytes the client sent in TotalBytes.
     * @return The total number of bytes sent by the client.
     */
    public int getTotalBytes()
    {
        return ecb.getTotalBytes();
    }
}

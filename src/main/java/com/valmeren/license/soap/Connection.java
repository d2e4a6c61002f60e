/*
 * Sends one SOAP call carrying a single string argument to an HTTP(S) endpoint and returns the
 * text of the matching response element. send builds the envelope with makeSOAPrequest and reads
 * protocol and proxy settings from EIBProperties. It applies those settings process-wide through
 * system properties and the default HTTPS hostname verifier, POSTs the UTF-8 request, joins the
 * reply lines and hands them to getSOAPresponse. encode supplies the Base64 header values here and
 * in GetRemoteWebServerType.
 */
package com.valmeren.license.soap;

import com.valmeren.license.LicHelper;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import java.util.Base64;

public class Connection
{	
	/**
	 * Shared by all callers: each send overwrites it from bus.http.ProxySet at the start, then
	 * reads it again to choose between the Proxy-Authorization and Authorization headers.
	 */
	private static boolean httpProxySet = false;
    static CordysLogger licenseLogger = CordysLogger.getCordysLogger("Cordys.Integrator.License");
	public static String send(String method, String namespace, String request, String SOAPUrl) 
	{
		try
		{
			String requestSOAP = makeSOAPrequest(method, namespace, request);
			// Defaults to http when the property is unset; only the exact lowercase value https
			// installs the hostname verifier below.
			String gatewayProtocol = EIBProperties.getProperty("bus.gateway.protocol", "http");
			
			// Setup system properties 
			httpProxySet = EIBProperties.getBoolean("bus.http.ProxySet");
			if (httpProxySet)
			{	    			  
	    		// These JVM-wide properties affect every later URL connection in the process, and
	    		// nothing here clears them when the flag is later false.
	    		System.setProperty("http.proxyHost",EIBProperties.getProperty("bus.http.proxyHost"));
	    		System.setProperty("http.proxyPort",EIBProperties.getProperty("bus.http.proxyPort"));
			}
			
			if (gatewayProtocol.equals("https"))
			{
				//create anonymous class to approve invalid host name
				HostnameVerifier hv = new HostnameVerifier()
				{
				    public boolean verify(String urlHostname, SSLSession session) 
				    {
                        if(licenseLogger.isWarningEnabled())
                            licenseLogger.warn("Hostname is not matched for certificate.");
                        
				    	return true;
				    }
				};
				
				//update default hostnameverifier
				HttpsURLConnection.setDefaultHostnameVerifier(hv);
			}
			URL url = new URL(SOAPUrl);
			URLConnection connection = url.openConnection();
			HttpURLConnection httpConn = (HttpURLConnection) connection;
			byte[] bytesSOAP = new byte[requestSOAP.length()];
      
			try
			{
				// Content-Length below counts these bytes, not characters: an é in the request is
				// one char but two UTF-8 bytes.
				bytesSOAP = requestSOAP.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException uee)
			{
                if(licenseLogger.isWarningEnabled())
                    licenseLogger.warn("Failed to encode SOAP request ", uee);
                
				throw new RuntimeException("Failed to encode SOAP request: " + uee.toString());
			}
			if(httpProxySet)
			{
				String user = EIBProperties.getProperty("bus.http.proxyUser");
				String pwd = EIBProperties.getProperty("bus.http.proxyPassword");
				String authorization = EIBProperties.getProperty("bus.http.proxyAuthorization");
				String password = user + ":" + pwd;
				// The header is the configured scheme plus Base64 of user:password, e.g. user u
				// and password p give u:p and the value ending in dTpw; a missing property is
				// concatenated as the text null.
				httpConn.setRequestProperty("Proxy-Authorization", authorization + " " + encode(password) );              
			}
			else
				httpConn.setRequestProperty("Authorization", "Basic " + encode("anonymous:nopassword"));
              
			httpConn.setRequestProperty( "Content-Length", String.valueOf( bytesSOAP.length ) );
			httpConn.setRequestProperty("Content-Type","text/xml; charset=utf-8");
			httpConn.setRequestMethod( "POST" );
			// Output must be enabled before getOutputStream opens the connection, so every request
			// property has to be set by then.
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			OutputStream out = httpConn.getOutputStream();
          
			out.write(bytesSOAP);
			out.close();
			InputStreamReader isr = new InputStreamReader(httpConn.getInputStream());
			BufferedReader in = new BufferedReader( isr );
			String result = "";
			String s;
			// readLine strips line terminators and the lines are joined with nothing between them,
			// so a reply of <a> and <b/> on two lines becomes <a><b/>.
			while ((s = in.readLine()) != null) 
			{
				result += s;
			}
			in.close();
			return getSOAPresponse(result, method);
		}
		catch (Throwable t)
		{
			// Every failure, including HTTP error statuses that make getInputStream throw, is
			// rethrown with only the original's toString text and no cause attached.
			throw new RuntimeException(t.toString());
		}
	}

	private static String makeSOAPrequest(String method, String namespace, String parameter) 
	{
		if(parameter != "")
		{
			int xml = LicHelper.toXML(parameter);
			Node.delete(xml);
		}
		
        return "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap-env:Header/>"
				+ "<soap-env:Body>"
                + "<" + method + " xmlns=\"" + namespace + "\">"
				+ "<stringParam1><![CDATA[" + parameter + "]]></stringParam1>"
                + "</" + method + ">"
				+ "</soap-env:Body>"
				+ "</soap-env:Envelope>";
		}

	/**
	 * Turns a root element named error or exception into a RuntimeException carrying that
	 * element's data, and otherwise returns the data of the node found by the pattern ?<m><m>
	 * built from the method name m.
	 */
	private static String getSOAPresponse(String SOAPresponse, String methodName) 
	{
		int xml = LicHelper.toXML(SOAPresponse);
		try
		{
			if("error".equals(Node.getName(xml)))
				throw new RuntimeException(Node.getData(xml));
			
			if("exception".equals(Node.getName(xml)))
				throw new RuntimeException(Node.getData(xml));
			
			int response = Find.firstMatch(xml, "?<" + methodName + "><" + methodName + ">");
			return Node.getData(response);
		}
		finally
		{
			Node.delete(xml);
		}
	}
	
	public static String encode(String source)
	{
        try		
        {
			return Base64.getEncoder().encodeToString(source.getBytes("UTF-8"));
        }
        catch(UnsupportedEncodingException uee)
        {
            if(licenseLogger.isErrorEnabled())
                licenseLogger.error("Failed to encode the string while sending to the License Gateway.", uee);
        }
        
        return "Error Occured";
	}   
}

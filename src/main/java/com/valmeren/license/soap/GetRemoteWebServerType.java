/*
 * Probes a host to tell which of two license report gateway URLs it serves, and returns that URL.
 * The protocol comes from bus.gateway.protocol, and the proxy system properties and
 * Proxy-Authorization header are set as in Connection.send. The HTTP status of a request to the
 * first URL picks the result: 407 and 403 raise errors, 200 returns the first URL, and any other
 * status or a FileNotFoundException returns the second.
 */
package com.valmeren.license.soap;

import com.valmeren.util.system.EIBProperties;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class GetRemoteWebServerType 
{
	private static boolean httpProxySet = false;
	
	public static String getRemoteWebServer(String hostName)
	{
		try
		{
			String gatewayProtocol = EIBProperties.getProperty("bus.gateway.protocol", "http");
			// https is used only when configured and the host differs from the fixed name compared
			// here; in every other case, including that host, the probe uses http.
			if(gatewayProtocol.equals("https") && !hostName.equals("license.vendor.example"))
			{
				//create anonymous class to approve invalid host name
				HostnameVerifier hv = new HostnameVerifier()
				{
				    public boolean verify(String urlHostname, SSLSession session) 
				    {
				    	return true;
				    }
				};
				
				//update default hostnameverifier
				HttpsURLConnection.setDefaultHostnameVerifier(hv);
				
				gatewayProtocol = "https";
			}
			else
				gatewayProtocol = "http";
				
			String IISGateWayURL = gatewayProtocol + "://" + hostName + "/com.valmeren.web.license.LicReportGateway.wcp";
			String ApacheGateWayURL = gatewayProtocol + "://" + hostName + "/valmeren/servlet/com.valmeren.web.license.LicReportGateway";
			
			// Setup system properties 
			httpProxySet = EIBProperties.getBoolean("bus.http.ProxySet");
			if (httpProxySet)
			{	    			  
	    		System.setProperty("http.proxyHost",EIBProperties.getProperty("bus.http.proxyHost"));
	    		System.setProperty("http.proxyPort",EIBProperties.getProperty("bus.http.proxyPort"));
			}
   
			// openConnection sends nothing; the first getResponseCode call performs the request,
			// and HttpURLConnection keeps the status so the repeated calls below do not resend it.
			URL url = new URL(IISGateWayURL);
			URLConnection connection = url.openConnection();
			HttpURLConnection httpConn = (HttpURLConnection) connection;
            if (httpProxySet)
            {
                String user = EIBProperties.getProperty("bus.http.proxyUser");
                String pwd = EIBProperties.getProperty("bus.http.proxyPassword");
                String authorization = EIBProperties.getProperty("bus.http.proxyAuthorization");
                String password = user + ":" + pwd;
                httpConn.setRequestProperty("Proxy-Authorization", authorization + " " + Connection.encode(password) );	  			
            }
				  
			try
			{
				if(httpConn.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH)
					throw new RuntimeException("Check Proxy Settings in BCP Properties file");
            	else if(httpConn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
            		throw new RuntimeException("Check Security Settings in the Webserver");	
            	else if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
            		return IISGateWayURL;				
            	else
            		return ApacheGateWayURL;					
			}
			catch (FileNotFoundException fnfe)
			{
            	return ApacheGateWayURL;
			}
		}
		catch (Throwable t)
		{
			// The two messages raised above are wrapped again, so a caller sees e.g.
			// java.lang.RuntimeException: Check Security Settings in the Webserver.
			throw new RuntimeException(t.toString());
		}
	}
}

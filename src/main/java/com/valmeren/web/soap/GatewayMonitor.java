/*
 * Renders an HTML administration page for the web gateway, after first carrying out the action
 * named by the request's action parameter. service writes the head with a cached script, runs the
 * action (clearing statistics, the LDAP cache or idle sessions, or saving logging settings), then
 * writes the gateway report, LDAP cache counters, event log settings and session counts. Buttons
 * on the page call script functions that reload this URL with an action parameter, so each action
 * is a full round trip that ends by showing refreshed figures. Logging settings are stored in the
 * shared EIBProperties, so the form shows whatever the last enableLogging call saved.
 */
package com.valmeren.web.soap;

import com.valmeren.directory.soap.Cache;
import com.valmeren.util.spy.Spy;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.web.event.EventClientPlugin;
import com.valmeren.web.event.SubscriptionPlugin;
import com.valmeren.web.gateway.BusGateway;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Request;
import com.valmeren.web.isapi.Response;
import com.valmeren.web.isapi.WebApplication;

public class GatewayMonitor extends WebApplication
{
   
	/**
	 * Path of this page; getURL returns it, and getActionScript builds every reload and action
	 * link from it.
	 */
	private static final String URL       = "com.valmeren.web.soap.GatewayMonitor.wcp";
    /**
     * Inline CSS placed in the head of every page by writeHeader, giving labels, buttons and table
     * cells a small Verdana font and buttons a fixed width.
     */
    private static final String STYLE     = "<style>label {" +
                                            "   font-size:11; font-family:verdana; }" +
                                            "button { font-size:11; font-family:verdana;width:118px }" +
                                            "td{font-size:11; font-family:verdana; }</style>";

    private Request            request;
    private Response           response;
    /**
     * Holds the action of the latest request; as an instance field it is overwritten by each call
     * to service.
     */
    private String             action;
    /**
     * Script block built once by getActionScript and reused for every later request.
     */
    private String             m_actionScript;
    private String m_redirectScript;


    /**
     * Writes the opening HTML, head and body tags in one write; the script lands inside the head
     * after the style block, so its functions exist before the buttons that call them are
     * rendered.
     */
    private void writeHeader(Response response, String title, String script)
    {
        response.write(new StringBuffer()
           .append("<HTML xmlns:valmeren><HEAD><script src='/cordys/wcp/application.js'></script>")
           .append("	<TITLE>").append(title).append("</TITLE>")
           .append(STYLE)
           .append(script)
           .append("	</HEAD>")
           .append("	<BODY leftmargin='30px'>")
           .toString());
    }
	
    public void service(ExtensionControlBlock ecb)
    {
    	Request request=ecb.getRequest();
    	Response response=ecb.getResponse();
    	// Tells the browser not to cache the page, so a reload after an action shows current
    	// figures rather than a stored copy.
    	response.setHeader("Cache-Control", "no-cache");
    	writeHeader(response,"Cordys Integrator Web Gateway", getActionScript());

    	
        // Action names are compared ignoring case; a missing or unknown action runs nothing and
        // only renders the page, which is what refreshPage relies on. The action runs before any
        // figure is read, so the page already reflects it.
        action = ecb.getRequest().getParameter("action");
        if ("clearStatistics".equalsIgnoreCase(action))
        {
            clearStatistics();
        }
        else if ("enableLogging".equalsIgnoreCase(action))
        {
            enableLogging(request);
        }
        else if ("clearLDAP".equalsIgnoreCase(action))
        {
            clearLDAP();
        }
        else if("clearSession".equalsIgnoreCase(action))
        {
        	clearInValidSessions();
        }
	
        String gatewayName = BusGateway.gateway == null ? 
            "Gateway is not in use" : 
            BusGateway.gateway.getMiddleware().getName();
        // Without a gateway the report is empty and the LDAP table below is skipped, but the rest
        // of the page is still written.
        String gatewayReport = BusGateway.gateway == null ? "" : BusGateway.gateway.getHTMLReport();

        response.write(gatewayReport);
  

     
        response.write("	</td>");
        response.write("	<td style='width:4%'></td>");
        // Right-hand column at half the width, holding the LDAP cache table and the event log
        // settings.
        response.write("	<td style='width:50%' valign='top'>");
        response.write("		<div class='light' style='padding:3px;height:20px;border: 1px solid darkgray;border-bottom:none'><b>LDAP Cache Statistics</b></div>");   

        if (BusGateway.gateway != null)
        {
     	   // The counters come from the directory cache of the gateway's middleware, the same
     	   // cache that clearLDAP empties.
     	   Cache ldapCache = BusGateway.gateway.getMiddleware().getDirectory().getCache();

     	   response.write("	<table class='grid' cellspacing='1' cellpadding='3' style='background-color:darkgray' id='gatewayProperties' movableColumns='false' toggleColumns='false' selectType='none' displayContextMenu='false' saveState='false'>");
     	   response.write("		<thead><tr style='display:none'><td style='width:75%'></td><td style='width:25%'></td></tr></thead>");
     	   response.write("		<tbody class='mainbody'>");
     	   response.write("			<tr>");
     	   response.write("				<td>Total requests</td>");
     	   response.write("				<td>" + ldapCache.getTotalOperations() + "</td>");
     	   response.write("			</tr>");
     	   response.write("			<tr>");
     	   response.write("				<td>Number of hits</td>");
     	   response.write("				<td>" + ldapCache.getNumHits() + "</td>");
     	   response.write("			</tr>");
     	   response.write("			<tr>");
     	   response.write("				<td>Number of misses</td>");
     	   response.write("				<td>" + ldapCache.getNumMisses() + "</td>");
     	   response.write("			</tr>");
     	   response.write("			<tr>");
     	   response.write("				<td>Number of flushes</td>");
     	   response.write("				<td>" + ldapCache.getNumFlushes() + "</td>");
     	   response.write("			</tr>");
     	   response.write("			<tr>");
     	   response.write("				<td>Number of cached results</td>");
     	   response.write("				<td>" + ldapCache.getSize() + "</td>");
     	   response.write("			</tr>");
     	   response.write("		</tbody>");
     	   response.write("	</table>");
        }
        response.write("	<br>");   
        // The button is written even when there is no gateway; clearCache then reloads with
        // action=clearLDAP, which does nothing in that case.
        response.write("	<div align='right'><button class='medium' name='Clear' onclick='clearCache()'>Clear LDAP Cache</button></div>");

        response.write("	<br /><br />");

        response.write("	<div class='light' style='padding:3px;height:20px;border:1px solid darkgray;border-bottom:none'><b>Event Log Settings</b></div>");
        response.write("	<div class='mainbody' style='border:1px solid darkgray;height:70px'>");
        // Publish is checked only when bus.spy.publish equals true ignoring case; the single space
        // that enableLogging stores when publishing is off reads as unchecked.
        String spyPublish = "true".equalsIgnoreCase(EIBProperties.getProperty("bus.spy.publish", "false")) ? "checked" : "";  
        String spyFile = EIBProperties.getProperty("bus.spy.file", null);
        // The file option counts as chosen whenever bus.spy.file is set at all, so both the
        // checkbox state and the visibility of the file name input depend only on its presence.
        String spyFileChecked = spyFile != null ? "checked" : ""; 
        String trd = spyFile == null ? "style='display:none'" : "";
        String ldd = spyFile == null ? "visibility:hidden" : "visibility:visible";
        // the file name is placed inside a single-quoted attribute, so escape it
        spyFile = spyFile == null ? "value=''" : new StringBuffer().append("value='").append(spyFile.replace("&", "&amp;").replace("'", "&#39;")).append("'").toString();
        response.write("		<input type='checkbox' ID='publishEvents' " + spyPublish + "><label for='publishEvents'>Publish Log Events</label></input><br />");   
        // Ticking the box only toggles the file name input's visibility; nothing is stored until
        // Save Settings runs enableLogging.
        response.write("		<input type='checkbox' ID='writeEvents'   " + spyFileChecked + " onclick='logFileName.style.visibility = !this.checked ? \"hidden\":\"visible\";'><label for='writeEvents'>Write Log Events to File<label></input>");    
        response.write("		&nbsp;<input ID='logFileName' " + spyFile + " style='" + ldd + "' class='input' style='width:118px'></input>");
        response.write("		</div>");
        
        response.write("	</td>");
        response.write("</tr>");
        response.write("<tr><td colspan=3>&nbsp;</td></tr>");
        response.write("<tr>");
        response.write("	<td align='right'>");
        // These buttons call refreshPage and clearStatistics from the header script; Save Settings
        // calls enableLogging, which sends the checkbox states and the file name as request
        // parameters.
        response.write("		<button class='medium'  id='Refresh' name='Refresh' onclick='refreshPage()'>Refresh List</button>&nbsp;");
        response.write("		<button class='medium'  id='Clear' name='Clear' onclick='clearStatistics()'>Clear Statistics</button>");
        response.write("	</td>");
        response.write("	<td>&nbsp;</td>");
        response.write("	<td align='right'>");
        response.write("		<button class='medium' name='Update' id='Update' onclick='enableLogging()'>Save Settings</button>");
        response.write("	</td>");
        response.write("</tr>");
        response.write("</table>");

		//Code for the Session Details...
		
		response.write("<br/><br/><table class='grid' cellspacing='1' style='background-color:darkgray' cellpadding='3' width='50%' movableColumns='false' toggleColumns='false' selectType='none' displayContextMenu='false' saveState='false'>");
		response.write("<thead><tr class='light'><td colspan='2'><b>Session Details</b></td></tr></thead><tbody class='mainbody'>");
		// No of Active Sessions...
		response.write("<tr><td><label>No of active sessions</label></td>");
      	// An empty AUTH_TYPE means the web server did not authenticate the caller, so sessions are
      	// kept by the gateway and its counts are shown; with any server authentication every count
      	// below shows -NA-.
      	String authtype=request.getServerVariable("AUTH_TYPE");
      	if(authtype.equals(""))	//No server authentication type, hence sessions are maintained by the gateway
        {
        	// Counts sessions that have not been idle longer than their duration; this check does
        	// not refresh their last access time, so viewing the page keeps no session alive.
        	response.write("<td><label>"+Session.getNumberOfActiveSessions()+"</label></td></tr>");
        }
        else	//else show NA
    	{
        	response.write("<td><label> -NA- </label></td></tr>");
        }
		// No of expired Sessions...
        response.write("<tr><td><label>No of expired sessions</label></td>");
      	if(authtype.equals(""))
        {
        	// Reports how many sessions are still held in the session table, whether or not they
        	// are idle.
        	response.write("<td><label>"+Session.getNumberOfInValidSessions()+"</label></td></tr>");
        }
        else 
    	{
        	response.write("<td><label> -NA- </label></td></tr>");
        }
		// No of event connections...
		response.write("<tr><td><label>No of event connections</label></td>");
		if(authtype.equals(""))
	    {
	       	response.write("<td><label>"+EventClientPlugin.getNumberOfEventClients()+"</label></td></tr>");
	    }
	    else 
		{
	       	response.write("<td><label> -NA- </label></td></tr>");
	    }
		
		// No of event subscriptions...
		response.write("<tr><td><label>No of event subscriptions</label></td>");
		if(authtype.equals(""))
		{
			response.write("<td><label>" + SubscriptionPlugin.getNumberOfClientSubscriptions() + "</label></td></tr>");
		}
		else 
		{
			response.write("<td><label> -NA- </label></td></tr>");
		}
		
		// No of backend event subscriptons...
		response.write("<tr><td><label>No of backend event subscriptions</label></td>");
		if(authtype.equals(""))
		{
			response.write("<td><label>" + SubscriptionPlugin.getNumberOfSubscriptions() + "</label></td></tr>");
		}
		else 
		{
			response.write("<td><label> -NA- </label></td></tr>");
		}		
		
		response.write("</tbody></table>");
          
      	// Clear Expired Sessions reloads with action=clearSession, so the counts above are
      	// recomputed after idle sessions are removed.
      	response.write("<table width='50%'><tr><td colspan=2>&nbsp;</td></tr><tr><td>&nbsp;</td><td align=right><button class='medium' style='width:140px' onclick='clearSession()'>Clear Expired Sessions</button></td></tr></table>");
        
		response.write("</body></html>");
    }

    /**
     * Empties the directory cache of the current gateway; without a gateway nothing happens.
     */
    private void clearLDAP()
    {
        if (BusGateway.gateway != null)
        {
            BusGateway.gateway.getMiddleware().getDirectory().getCache().clear();
        }
    }
	
    private void clearStatistics()
    {
        if (BusGateway.gateway != null)
        {
            // Statistics are reset only when a gateway is in use.
            BusGateway.gateway.clearStatistics();
        }        
    }
    
    private void clearInValidSessions()
    {
    	// Removes sessions idle longer than their duration; the loop walks a copy of the table, so
    	// sessions added or removed meanwhile do not disturb it.
    	Session.clearInavlidSessions();
    }

    /**
     * Saves the logging form into EIBProperties and switches Spy to match. Example:
     * spyPublish=true with no spyFile removes bus.spy.file, stores true for bus.spy.publish, then
     * initializes, activates and enables Spy and sends the enabled message.
     */
    private void enableLogging(Request request)
    {
        String spyFile    = request.getParameter("spyFile");
        // The page script adds spyFile only when the file box is ticked, so its absence removes
        // the key and the form then shows the box unchecked.
        if (spyFile == null)
        {
            EIBProperties.getProperties().remove("bus.spy.file");
        }
        else
        {
        	EIBProperties.getProperties().put("bus.spy.file", spyFile);
        }

        boolean spyPublish = "true".equalsIgnoreCase(request.getParameter("spyPublish"));
        if (spyPublish)
        {
        	EIBProperties.getProperties().put("bus.spy.publish", "true");
        }
        else
        {
        	// Publishing off is stored as a single space rather than removed; service treats any
        	// value other than true, ignoring case, as off.
        	EIBProperties.getProperties().put("bus.spy.publish", " ");
        }

        String organization = null;

        // Logging is turned off only when neither a file nor publishing is requested; the message
        // is sent before Spy is deactivated and disabled.
        if (spyFile == null && !spyPublish)
        {
            Spy.send("Disabling logging in the Web Gateway");
            Spy.setActive(false);
            Spy.setEnabled(false);            
        }
        else
        {
        	// Spy is initialized on every save that keeps logging on, after the new properties
        	// have been stored.
        	Spy.initialize();
        	Spy.setActive(true);
            Spy.setEnabled(true);
            if(spyPublish || spyFile != null)
            {
            	Spy.send("Enabled logging in the Web Gateway");            
            }
        }
    }


    /**
     * Builds the page script on first use and caches it; synchronized so only one thread at a time
     * checks and fills the cache. getURL is read only here, so its value is fixed into the links
     * at the first request.
     */
    private synchronized String getActionScript() 
    {
        if (m_actionScript == null) 
        {
            StringBuffer sbScript = new StringBuffer();

            // Each function reloads this page through window.location.replace, which replaces the
            // current history entry, with an action parameter that service dispatches on.
            // enableLogging submits only when validateFileName finds none of the characters ? < >
            // * " | / in the file name field.
            sbScript
                .append("<SCRIPT>")

                .append("	function refreshPage()")
                .append("   {")
                .append("       window.location.replace('").append(getURL()).append("');")
                .append("   }")

                .append("	function clearCache()")
                .append("   {")
                .append("       window.location.replace('").append(getURL()).append("?action=clearLDAP');")
                .append("   }")

                .append("	function clearStatistics()")
                .append("   {")
                .append("       window.location.replace('").append(getURL()).append("?action=clearStatistics');")
                .append("   }")
                
                .append("	function clearSession()")
                .append("   {")
                .append("       window.location.replace('").append(getURL()).append("?action=clearSession');")
                .append("   }")

                .append("	function enableLogging()")
                .append("   {")
                .append("	  if(validateFileName())")
               	.append("	   {")
                .append("		    var spyFile = writeEvents.checked ? '&spyFile='+logFileName.value : '';")
                .append("		    var spyPublish = publishEvents.checked ? '&spyPublish=true' : '&spyPublish=false';")
                .append("			window.location.replace('").append(getURL()).append("?action=enableLogging'+spyFile+spyPublish);")
                .append("		}")
                .append("   }")
                
                .append("function validateFileName()")
                .append("{")				
	            .append("var regExp = /[\\?<>\\*\"|\\/]/g;")
	            .append("var collectionMatch = logFileName.value.match(regExp);")
				.append("if ( collectionMatch && collectionMatch.length >=0 )")
				.append("{")
				.append("alert('A file name cannot contain any of the following characters: \\n \\/ : * ? \" < > |');")
				.append("return false;")
				.append("logFileName.focus();")
				.append("}")
				.append("else return true;")
				.append("}")

                .append("</SCRIPT>");

            m_actionScript = sbScript.toString();
        }

        return m_actionScript;
    }
    
    /**
     * Returns this application's url.
     */
    protected String getURL() 
    {
        // Subclasses may override this to serve the page under another path; the value is fixed
        // into the cached script on first use.
        return URL;
    }

}

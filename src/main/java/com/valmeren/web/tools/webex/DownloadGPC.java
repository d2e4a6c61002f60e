/*
 * Sends a fixed Download request to the WebEx service and turns its reply into one of three HTML
 * pages. getRequestXML supplies the request bytes. setResponseXML parses the reply and looks first
 * for an error element, then for a MeetingDownload script, then for a SOAP fault, setting flags
 * and a status text along the way. The parsed tree is freed in a finally block before any output
 * is written. The flags then choose the page: a profile-dialog prompt, an error page, or a default
 * page that embeds the edited script.
 */
package com.valmeren.web.tools.webex;

import com.valmeren.web.gateway.SOAPTransaction;
import com.valmeren.web.isapi.ExtensionControlBlock;
import com.valmeren.web.isapi.Response;
import com.valmeren.web.soap.Gateway;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Requests the WebEx download script and renders it as an HTML page.
 */
 
public class DownloadGPC extends Gateway{

    /**
     * The NextURL value is the marker that setResponseXML searches for in the returned script. The
     * default page defines downloadComplete, so the script's callback reaches that function.
     */
    private static final String REQUEST_XML = "<SOAP:Envelope xmlns:SOAP='http://schemas.xmlsoap.org/soap/envelope/'>"+
                                              "<SOAP:Body>"+
                                              "<Download xmlns='http://schemas.cordys.com/1.0/webex'>"+
                                              "<Browser>IE5</Browser>"+
                                              "<OS>WIN</OS>"+
                                              "<NextURL>javascript:downloadComplete()</NextURL>"+
                                              "</Download>"+
                                              "</SOAP:Body>"+
                                              "</SOAP:Envelope>";
	
    
    /*
     * JavaDoc : Method required for Gateway class.
     */
    public byte[] getRequestXML( SOAPTransaction soapTransaction )
    {
        // getBytes uses the platform charset; the request text is plain ASCII.
        return REQUEST_XML.getBytes();
    }

	/** 
     * Writes an HTML page for the WebEx response: the download script, an error message
     * or a prompt to show the profile dialog when the user is unknown.
     */
    public void setResponseXML( SOAPTransaction soapTransaction, byte[] responseXML )
    {
        ExtensionControlBlock ecb = soapTransaction.getExtensionControlBlock();                
        Response response = ecb.getResponse();
        
        // Stays null only when the reply contains none of the three elements searched for.
        String downloadScript = null;
        String status = "One moment please ...";
        boolean blnUserNotFound = false;
        boolean blnError = false;

        // Analyze the response received from WebEx.
        int root = 0;
        try
        {
            Document document = new Document();
            // The reply bytes are decoded with the platform charset before parsing.
            root = document.parseString( new String( responseXML ) );
            
            // Find the error node in the response.
            int error = Find.firstMatch( root, "?<error>" );
            // An error element takes precedence over any script or fault in the same reply.
            if ( error > 0 )
            {
                status = Node.getData( error );
                
                //This is an error condition.
                downloadScript = "";
                
                blnError = true;
            }
            else
            {
                // Else check if it is a successful response ( contains webex download script )
                int meetingDownload = Find.firstMatch( root, "?<MeetingDownload>" );
                if ( meetingDownload > 0 )
                {
                    downloadScript = Node.getData( meetingDownload, "Error : failed to download" );
                    String myJScript = "javascript:downloadComplete()";
                    // Keeps the script up to the end of the callback URL, closes the quote, and
                    // resumes at the next "ATGpcControl" after that point, dropping the text in
                    // between. Example: NextURL="javascript:downloadComplete()&x=1" followed by a
                    // line starting ATGpcControl becomes NextURL="javascript:downloadComplete()"
                    // followed by that same line.
                    int posJScript = downloadScript.indexOf( myJScript );
                    String newDownloadScript = downloadScript.substring( 0, posJScript+myJScript.length() );
                    newDownloadScript += '"' + "\n";
                    int posNLineAfterJScript = downloadScript.indexOf( "ATGpcControl", posJScript );
                    downloadScript = newDownloadScript + downloadScript.substring( posNLineAfterJScript );
                }
                else
                {
                    // Else, its not a successful response. So investigate why.
                    int soapFault = Find.firstMatch( root, "?<SOAP:Fault>" );
                    if ( soapFault > 0 )
                    {
                        String faultString = Node.getData( Find.firstMatch( root, "?<SOAP:faultstring>" ) );
                        // The comparison ignores case. This fault leads to the profile prompt
                        // instead of the error page.
                        if ( "WebEx User Not Found".equalsIgnoreCase( faultString ) )
                        {
                            blnUserNotFound = true;
                        }
                        else
                        {
                            // Report it as some error.
                            status = "Unable to Setup WebEx Manager.\n" + faultString;
                            blnError = true;
                        }
                        
                        downloadScript = "";
                    }
                }
            }
        }
        catch( Exception exception )
        {
            // Neither flag is set here, so this status appears on the default page layout without
            // a script.
            downloadScript = "";
            status = "Error: Unable to Setup WebEx Manager. Please try later.";
        }
        finally
        {
            // Runs whether or not the analysis threw, so the parsed tree is released before the
            // page is written. A root of 0 means parsing produced no tree.
            if ( root > 0 )
            {
                Node.delete( root );
            }
        }

        if ( blnUserNotFound )
        {
            response.setContentType( "text/html" );
            // The page calls userNotFound once the application is ready, and that function opens
            // the profile dialog.
            response.write( "<html xmlns:valmeren onapplicationready='userNotFound()'>" +
                            "<head><link rel='stylesheet' href='/cordys/wcp/style/behaviors.css'/></head>" );
            String script = "<script>\nfunction userNotFound()\n" +
                            "{\n" +
                            "window.system.windows.mcDaemon.showProfileDialog();\n" +
                            "}\n" +
                            "</script>\n";
            response.write( script );
            response.write( "<body></body></html>" );
        }
        else if ( blnError )
        {
            response.setContentType( "text/html" );
            response.write( "<html xmlns:valmeren>" +
                            "<head><link rel='stylesheet' href='/cordys/wcp/style/behaviors.css'/></head>" );
            response.write( "<body><br/><br/><br/><br/><br/><br/><br/><br/>" );
            response.write( "<table align='center'>" );
            response.write( "<tr><td>&nbsp;</td></tr><tr><td>&nbsp;</td></tr>" );
            response.write( "<tr><td align='center'>" );
            // Shows the error element's text, or the fault string prefixed with the setup message.
            response.write( "<label>" + status + "</label>" );
            response.write( "</td></tr>" );
            response.write( "<tr><td>&nbsp;</td></tr><tr><td>&nbsp;</td></tr>" );
            response.write( "<tr><td align='center'><img src='/cordys/wcp/images/meetingcenter/webex.gif'/></td></tr>" );
            response.write( "</table><br/></body></html>" );
        }
        else
        {
            // Render the HTML
            response.setContentType( "text/html" );
            response.write( "<html xmlns:valmeren>" +
                            "<head><link rel='stylesheet' href='/cordys/wcp/style/behaviors.css'/></head>" );

            // This function is the target of the javascript:downloadComplete() callback kept in
            // the edited script. It alerts the user and closes the download container.
            String script = "<script>\nfunction downloadComplete()\n" +
                            "{\n" +
                            "alert('Setup complete.');\n" +
                            "window.system.containers.mcDownload.close();\n" +
                            "}\n" +
                            "</script>\n";
            response.write( script );
            response.write( "<body><br/><br/><br/><br/><br/><br/><br/><br/>" );
            response.write( "<table align='center'>" );
            response.write( "<tr><td>&nbsp;</td></tr><tr><td>&nbsp;</td></tr>" );
            response.write( "<tr><td align='center'>" );
            response.write( "<label style='font-size:20'>" + status + "</label>" );
            response.write( "</td></tr>" );
            response.write( "<tr><td>&nbsp;</td></tr><tr><td>&nbsp;</td></tr>" );
            response.write( "<tr><td align='center'><img src='/cordys/wcp/images/meetingcenter/webex.gif'/></td></tr>" );
            // Every path that clears the script assigns the same empty literal, and this check
            // compares against it. Any other value, such as the extracted script, is written after
            // the table.
            if ( downloadScript != "" )
            {
                response.write( "</table><br/>\n" + downloadScript + "\n</body></html>" );
            }
            else
            {
                response.write( "</table><br/></body></html>" );
            }
        }
        // Always call this method just before finishing a soapTransaction.
        finished( ecb );
    }

}

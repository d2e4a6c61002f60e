// Stand-in for the WebEx XML service, which cannot be had here: a localhost HTTP server taking the
// serv:message requests the WebEx connector posts. It knows one host account (webExID, password,
// siteID, partnerID) and keeps the meetings that account creates: CreateMeeting stores one and
// answers its new meeting key; LstMeeting, GetMeeting and DelMeeting answer from what is kept;
// GetdownloadMeeting answers the script that installs the meeting client control (ATGpcControl)
// for the Browser and OS sent and then goes to the NextURL sent.
// Other credentials are answered with "Access Denied".
package com.valmeren.applicationconnector.webex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebExService
{
    private static final String SERV = "http://www.webex.com/schemas/2002/06/service";
    private static final String MEET = "http://www.webex.com/schemas/2002/06/service/meeting";
    private final HttpServer server;
    private final String[] account;
    private final Map<String, Element> meetings = new LinkedHashMap<String, Element>();
    private long lastKey = 1000;

    /** A service on a free loopback port for the host account webExID/password at siteID/partnerID. */
    public WebExService(String webExID, String password, String siteID, String partnerID) throws IOException
    {
        account = new String[] {webExID, password, siteID, partnerID};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/WBXService/XMLService";
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String body;
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document request = f.newDocumentBuilder().parse(exchange.getRequestBody());
            synchronized (this)
            {
                body = answer(request);
            }
        }
        catch (Exception e)
        {
            body = failure("Invalid request: " + e.getMessage());
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<serv:message xmlns:serv=\"" + SERV + "\" xmlns:meet=\"" + MEET
            + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" + body + "\n</serv:message>\n").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String answer(Document request) throws Exception
    {
        Element context = first(request.getDocumentElement(), "securityContext");
        String[] given = {text(context, "webExID"), text(context, "password"), text(context, "siteID"), text(context, "partnerID")};
        for (int i = 0; i < account.length; i++)
            if (!account[i].equals(given[i]))
                return failure("Access Denied: authentication failed for " + given[0]);
        Element content = first(request.getDocumentElement(), "bodyContent");
        String type = content.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
        type = type.substring(type.lastIndexOf('.') + 1);
        if (type.equals("CreateMeeting"))
        {
            if (text(content, "confName").length() == 0)
                return failure("confName is required");
            String key = String.valueOf(++lastKey);
            Element meeting = (Element) content.cloneNode(true);
            meeting.setAttribute("meetingKey", key);
            meetings.put(key, meeting);
            return success("meet:createMeetingResponse", "<meet:meetingkey>" + key + "</meet:meetingkey>");
        }
        if (type.equals("LstMeeting"))
        {
            StringBuilder out = new StringBuilder();
            for (Element m : meetings.values())
                out.append("<meet:meeting>").append(summary(m)).append("</meet:meeting>");
            if (out.length() == 0)
                return failure("No corresponding Meeting found");
            return success("meet:lstMeetingResponse", out.toString());
        }
        if (type.equals("GetdownloadMeeting"))
        {
            String next = text(content, "NextURL");
            if (next.length() == 0)
                return failure("NextURL is required");
            String client = "http://127.0.0.1:" + server.getAddress().getPort() + "/client/" + text(content, "OS").toLowerCase()
                + "/" + text(content, "Browser").toLowerCase() + "/atgpc.cab";
            String script = "<object id=\"ATGpcControl\" codebase=\"" + client + "\"></object>\n<script language=\"JavaScript\">\n"
                + "var nextURL = \"" + next + "?siteID=" + account[2] + "\";\nATGpcControl.Install(nextURL);\n</script>";
            // line breaks as character references, since the connector reads the reply line by line
            return success("meet:getdownloadMeetingResponse", "<meet:downloadScript>" + escape(script).replace("\n", "&#10;") + "</meet:downloadScript>");
        }
        String key = text(content, "meetingKey");
        Element meeting = meetings.get(key);
        if (meeting == null)
            return failure("No corresponding Meeting found for key " + key);
        if (type.equals("GetMeeting"))
            return success("meet:getMeetingResponse", summary(meeting));
        if (type.equals("DelMeeting"))
        {
            meetings.remove(key);
            return success("meet:delMeetingResponse", "");
        }
        return failure("Unsupported request " + type);
    }

    private static String summary(Element m) throws Exception
    {
        return "<meet:meetingKey>" + m.getAttribute("meetingKey") + "</meet:meetingKey>"
            + "<meet:confName>" + escape(text(m, "confName")) + "</meet:confName>"
            + "<meet:meetingType>" + escape(text(m, "meetingType")) + "</meet:meetingType>"
            + "<meet:startDate>" + escape(text(m, "startDate")) + "</meet:startDate>";
    }

    private static String success(String type, String content)
    {
        return "<serv:header><serv:response><serv:result>SUCCESS</serv:result><serv:gsbStatus>PRIMARY</serv:gsbStatus></serv:response></serv:header>"
            + "<serv:body><serv:bodyContent xsi:type=\"" + type + "\">" + content + "</serv:bodyContent></serv:body>";
    }

    private static String failure(String reason)
    {
        return "<serv:header><serv:response><serv:result>FAILURE</serv:result><serv:reason>" + escape(reason)
            + "</serv:reason></serv:response></serv:header><serv:body><serv:bodyContent/></serv:body>";
    }

    private static Element first(Element root, String localName)
    {
        Node n = root.getElementsByTagNameNS("*", localName).item(0);
        if (n == null)
            throw new IllegalArgumentException("missing " + localName);
        return (Element) n;
    }

    private static String text(Element root, String localName)
    {
        Node n = root.getElementsByTagNameNS("*", localName).item(0);
        return n == null ? "" : n.getTextContent().trim();
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

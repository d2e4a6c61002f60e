// Stand-in for a UDDI (version 2) registry, which cannot be had here: a localhost HTTP server that
// keeps the businesses and services published to it (get_authToken, save_business) and answers
// the inquiry calls the UDDI connector makes (find_business, get_businessDetail, find_service)
// from what was published. Names match by prefix, case-insensitively, as UDDI's default.
package com.valmeren.applicationconnector.uddi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UDDIRegistry
{
    private static final String NS = "urn:uddi-org:api_v2";
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private final HttpServer server;
    private final Map<String, Element> businesses = new LinkedHashMap<String, Element>();
    private final List<String> tokens = new ArrayList<String>();
    private final Document store;

    public UDDIRegistry(int port) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        store = f.newDocumentBuilder().newDocument();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path, the inquire and publish URLs alike, goes to this one handler, so any call is
        // answered at either URL. A UDDI registry instead serves inquiry and publishing at
        // separate endpoints.
        server.createContext("/", this::handle);
        server.start();
    }

    private int port()
    {
        return server.getAddress().getPort();
    }

    public String inquiryURL()
    {
        return "http://127.0.0.1:" + port() + "/inquire";
    }

    public String publishURL()
    {
        return "http://127.0.0.1:" + port() + "/publish";
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String reply;
        int status = 200;
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document request = f.newDocumentBuilder().parse(exchange.getRequestBody());
            Element call = firstElement(request.getElementsByTagNameNS(SOAP, "Body").item(0));
            synchronized (this)
            {
                reply = answer(call);
            }
        }
        catch (UDDIFault fault)
        {
            status = 500;
            reply = "<SOAP:Fault xmlns:SOAP=\"" + SOAP + "\"><faultcode>SOAP:Client</faultcode><faultstring>Client Error</faultstring><detail>"
                + "<dispositionReport generic=\"2.0\" operator=\"localhost\" xmlns=\"" + NS + "\"><result errno=\"" + fault.errno + "\"><errInfo errCode=\""
                + fault.code + "\">" + escape(fault.getMessage()) + "</errInfo></result></dispositionReport></detail></SOAP:Fault>";
        }
        catch (Exception e)
        {
            status = 500;
            reply = "<SOAP:Fault xmlns:SOAP=\"" + SOAP + "\"><faultcode>SOAP:Server</faultcode><faultstring>" + escape(e.toString()) + "</faultstring></SOAP:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP:Envelope xmlns:SOAP=\"" + SOAP + "\"><SOAP:Body>" + reply
            + "</SOAP:Body></SOAP:Envelope>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String answer(Element call) throws Exception
    {
        String name = call.getLocalName();
        if (name.equals("get_authToken"))
        {
            String token = "authToken:" + UUID.randomUUID();
            // Tokens are never dropped or expired until the server stops. A discard_authToken call
            // falls through to the E_unsupported fault, whereas in UDDI v2 that call invalidates
            // the token.
            tokens.add(token);
            return "<authToken generic=\"2.0\" operator=\"localhost\" xmlns=\"" + NS + "\"><authInfo>" + token + "</authInfo></authToken>";
        }
        if (name.equals("save_business"))
        {
            if (!tokens.contains(text(child(call, "authInfo"))))
                throw new UDDIFault("E_authTokenRequired", 10120, "Unknown authInfo");
            StringBuilder out = new StringBuilder();
            for (Element b : children(call, "businessEntity"))
            {
                Element stored = (Element) store.importNode(b, true);
                String key = stored.getAttribute("businessKey");
                // A business given with a key that was never registered is stored under that key
                // here; in UDDI v2 a businessKey the registry does not know is refused with
                // E_invalidKeyPassed.
                if (key.length() == 0)
                    stored.setAttribute("businessKey", key = UUID.randomUUID().toString());
                for (Element s : descendants(stored, "businessService"))
                {
                    s.setAttribute("businessKey", key);
                    if (s.getAttribute("serviceKey").length() == 0)
                        s.setAttribute("serviceKey", UUID.randomUUID().toString());
                }
                businesses.put(key, stored);
                out.append(write(stored));
            }
            return "<businessDetail generic=\"2.0\" operator=\"localhost\" xmlns=\"" + NS + "\">" + out + "</businessDetail>";
        }
        if (name.equals("find_business"))
        {
            List<String> names = texts(call, "name");
            StringBuilder out = new StringBuilder();
            for (Element b : businesses.values())
            {
                if (!matches(names, text(child(b, "name"))))
                    continue;
                out.append("<businessInfo businessKey=\"").append(b.getAttribute("businessKey")).append("\">");
                out.append(write(child(b, "name")));
                for (Element d : children(b, "description"))
                    out.append(write(d));
                out.append("<serviceInfos>").append(serviceInfos(b, new ArrayList<String>())).append("</serviceInfos></businessInfo>");
            }
            return "<businessList generic=\"2.0\" operator=\"localhost\" xmlns=\"" + NS + "\"><businessInfos>" + out + "</businessInfos></businessList>";
        }
        if (name.equals("get_businessDetail"))
        {
            StringBuilder out = new StringBuilder();
            for (String key : texts(call, "businessKey"))
            {
                Element b = businesses.get(key);
                if (b == null)
                    throw new UDDIFault("E_invalidKeyPassed", 10210, "Unknown businessKey " + key);
                out.append(write(b));
            }
            return "<businessDetail generic=\"2.0\" operator=\"localhost\" xmlns=\"" + NS + "\">" + out + "</businessDetail>";
        }
        if (name.equals("find_service"))
        {
            Element b = businesses.get(call.getAttribute("businessKey"));
            if (b == null)
                throw new UDDIFault("E_invalidKeyPassed", 10210, "Unknown businessKey " + call.getAttribute("businessKey"));
            return "<serviceList generic=\"2.0\" operator=\"localhost\" xmlns=\"" + NS + "\"><serviceInfos>"
                + serviceInfos(b, texts(call, "name")) + "</serviceInfos></serviceList>";
        }
        throw new UDDIFault("E_unsupported", 10050, "Unsupported call " + name);
    }

    private String serviceInfos(Element business, List<String> names) throws Exception
    {
        StringBuilder out = new StringBuilder();
        for (Element s : descendants(business, "businessService"))
        {
            if (!matches(names, text(child(s, "name"))))
                continue;
            out.append("<serviceInfo serviceKey=\"").append(s.getAttribute("serviceKey")).append("\" businessKey=\"")
                .append(s.getAttribute("businessKey")).append("\">").append(write(child(s, "name"))).append("</serviceInfo>");
        }
        return out.toString();
    }

    private static boolean matches(List<String> names, String name)
    {
        if (names.isEmpty())
            return true;
        for (String n : names)
            if (name.toLowerCase().startsWith(n.toLowerCase()))
                return true;
        return false;
    }

    private static Element firstElement(Node parent)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        throw new IllegalArgumentException("Empty SOAP body");
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getLocalName()))
                list.add((Element) n);
        return list;
    }

    private static List<Element> descendants(Element parent, String name)
    {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        for (int i = 0; i < nodes.getLength(); i++)
            list.add((Element) nodes.item(i));
        return list;
    }

    private static Element child(Element parent, String name)
    {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<String> texts(Element parent, String name)
    {
        List<String> list = new ArrayList<String>();
        for (Element e : children(parent, name))
            list.add(text(e));
        return list;
    }

    private static String text(Element e)
    {
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String write(Element e) throws Exception
    {
        if (e == null)
            return "";
        StringWriter w = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final class UDDIFault extends Exception
    {
        final String code;
        final int errno;

        UDDIFault(String code, int errno, String message)
        {
            super(message);
            this.code = code;
            this.errno = errno;
        }
    }
}

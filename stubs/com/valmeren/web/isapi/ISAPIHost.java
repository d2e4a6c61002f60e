/*
 * Stand-in for the IIS web server with the ISAPI extension that hosts the engine: a plain HTTP
 * server on the loopback interface that hands each request to Engine as an extension control
 * block handle (one handle per request), and answers with what ExtensionControlBlock writes
 * through its host methods (response headers, client writes, finished).
 */
package com.valmeren.web.isapi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.util.Base64;
import com.valmeren.util.system.EIBProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Usage: <code>java com.valmeren.web.isapi.ISAPIHost &lt;port&gt;</code>.
 * <p>
 * The web application is found by the engine from the request path, e.g.
 * <code>POST http://127.0.0.1:&lt;port&gt;/com.valmeren.web.soap.Gateway.wcp?organization=...</code>
 * or <code>/com/valmeren/web/soap/Authenticate.eib</code>. AUTH_USER is the account the host runs
 * as (integrated authentication of a client on the same machine: the server only listens on the
 * loopback interface). PATH_TRANSLATED is the path below the current directory.
 */
public class ISAPIHost
{
    /** The account of the host process, read before the engine sets user.name to the gateway user. */
    private static final String HOST_USER = System.getProperty("user.name");

    private static final Map blocks = new ConcurrentHashMap();
    private static final AtomicLong handles = new AtomicLong();

    private static HttpServer server;

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: ISAPIHost <port>");
            System.exit(2);
        }
        connectDirectory();
        start(Integer.parseInt(args[0]));
        System.out.println("ISAPI host listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Opens this process's directory connection the way Processor does when it connects to LDAP
     * directly (bus.ldap.processor.host/port/user/password from wcp.properties); without a host the
     * engine's directory bootstraps itself.
     */
    private static void connectDirectory() throws Exception
    {
        String host = EIBProperties.getProperty("bus.ldap.processor.host", "");
        if (host.length() == 0)
        {
            return;
        }
        int port = Integer.parseInt(EIBProperties.getProperty("bus.ldap.processor.port", "3899"));
        String user = EIBProperties.getProperty("bus.ldap.processor.user", "");
        String password = Base64.decode(EIBProperties.getProperty("bus.ldap.processor.password", ""));
        new LDAPDirectory(host, port, user, password);
    }

    private static synchronized void start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ISAPIHost::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        Block block = new Block(exchange);
        long handle = handles.incrementAndGet();
        blocks.put(Long.valueOf(handle), block);
        try
        {
            Engine.handleExtensionControlBlockAsync(handle);
            block.awaitFinished();
            block.send();
        }
        catch (Throwable t)
        {
            byte[] text = ("<HTML>Error: " + t + "</HTML>").getBytes("UTF-8");
            if (!block.headersSent)
            {
                exchange.sendResponseHeaders(500, text.length);
                exchange.getResponseBody().write(text);
            }
        }
        finally
        {
            blocks.remove(Long.valueOf(handle));
            exchange.close();
        }
    }

    private static Block block(long handle)
    {
        Block block = (Block) blocks.get(Long.valueOf(handle));
        if (block == null)
        {
            throw new IllegalStateException("No extension control block with handle " + handle);
        }
        return block;
    }

    static String getMethod(long handle)
    {
        return block(handle).exchange.getRequestMethod();
    }

    static String getQueryString(long handle)
    {
        String query = block(handle).exchange.getRequestURI().getRawQuery();
        return query == null ? "" : query;
    }

    static String getPathInfo(long handle)
    {
        return block(handle).exchange.getRequestURI().getPath();
    }

    static String getPathTranslated(long handle)
    {
        return new File(".", getPathInfo(handle)).getAbsolutePath();
    }

    static String getServerVariable(long handle, String name)
    {
        Block block = block(handle);
        HttpExchange exchange = block.exchange;
        switch (name)
        {
            case "CONTENT_LENGTH": return String.valueOf(block.data.length);
            case "CONTENT_TYPE": return exchange.getRequestHeaders().getFirst("Content-Type");
            case "REMOTE_ADDR": case "REMOTE_HOST": return exchange.getRemoteAddress().getAddress().getHostAddress();
            case "SERVER_NAME": return exchange.getLocalAddress().getHostName();
            case "HTTPS": return "off";
            case "AUTH_TYPE": return "Negotiate";
            case "AUTH_USER": return HOST_USER;
            default: return null;
        }
    }

    static byte[] readData(long handle)
    {
        return block(handle).data.clone();
    }

    static int getTotalBytes(long handle)
    {
        return block(handle).data.length;
    }

    static void writeClient(long handle, byte[] data)
    {
        Block block = block(handle);
        synchronized (block)
        {
            // The body is held until finished; IIS sends what WriteClient is given to the client
            // as it is written.
            block.body.write(data, 0, data.length);
        }
    }

    /** Takes header lines ("Name: value\r\n...") for the response. */
    static int setResponseHeader(long handle, String header)
    {
        Block block = block(handle);
        synchronized (block)
        {
            block.header.append(header);
            if (header.length() > 0 && !header.endsWith("\n"))
            {
                block.header.append("\r\n");
            }
        }
        return 1;
    }

    static void finished(long handle)
    {
        Block block = block(handle);
        synchronized (block)
        {
            block.finished = true;
            block.notifyAll();
        }
    }

    /** The client's endpoint while its request is open, empty after. */
    static String isClientConnected(long handle)
    {
        Block block = (Block) blocks.get(Long.valueOf(handle));
        if (block == null || block.finished)
        {
            return "";
        }
        return block.exchange.getRemoteAddress().toString();
    }

    static void trace(long handle, String text)
    {
        System.err.println("[ISAPI " + handle + "] " + text);
    }

    /** One request: what was read from the client and what the engine writes for it. */
    private static class Block
    {
        final HttpExchange exchange;
        final byte[] data;
        final StringBuffer header = new StringBuffer();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean finished;
        boolean headersSent;

        Block(HttpExchange exchange) throws IOException
        {
            this.exchange = exchange;
            data = exchange.getRequestBody().readAllBytes();
        }

        synchronized void awaitFinished() throws InterruptedException
        {
            while (!finished)
            {
                wait();
            }
        }

        synchronized void send() throws IOException
        {
            Headers headers = exchange.getResponseHeaders();
            String[] lines = header.toString().split("\r?\n");
            for (int i = 0; i < lines.length; i++)
            {
                int colon = lines[i].indexOf(':');
                if (colon <= 0)
                {
                    continue;
                }
                String name = lines[i].substring(0, colon).trim();
                // the length is the one of the body written
                if (!name.equalsIgnoreCase("Content-Length"))
                {
                    headers.add(name, lines[i].substring(colon + 1).trim());
                }
            }
            byte[] bytes = body.toByteArray();
            headersSent = true;
            // Always answers 200 here; IIS uses the status that the extension sends with its
            // response headers.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.flush();
        }
    }
}

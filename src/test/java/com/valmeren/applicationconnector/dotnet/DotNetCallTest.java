package com.valmeren.applicationconnector.dotnet;

import static org.junit.Assert.assertTrue;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.xml.nom.Node;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The .NET call connector hosted by a processor over the .NET runtime stand-in: a static method
 * of a type called with the request's arguments, and a type that cannot be loaded answered with
 * the connector's dependency fault.
 */
public class DotNetCallTest
{
    /**
     * java.lang.Integer is given as the type; its static toHexString takes the one argument of the
     * request.
     */
    @ClassRule
    public static final ConnectorHost host = ConnectorHost.rule("<configuration implementation=\"com.valmeren.applicationconnector.dotnet.DotNetCallHandler\"/>", new String[][] {
            {"ToHex", "<implementation type=\"DotnetCall\"><class>java.lang.Integer</class><method>toHexString</method></implementation>"},
            {"Missing", "<implementation type=\"DotnetCall\"><class>No.Such.Assembly.Type</class><method>Run</method></implementation>"}});

    @Test
    public void callsAMethod() throws Exception
    {
        String hex = Node.writeToString(host.call("<ToHex><value>255</value></ToHex>"), false);
        // 255 gives "ff", under the method name plus "Result".
        assertTrue(hex, hex.contains("<toHexStringResult>ff</toHexStringResult>"));
    }

    @Test
    public void missingTypeIsAFault() throws Exception
    {
        String fault = Node.writeToString(host.call("<Missing/>"), false);
        // Matched with the connector's own spelling of the fault code.
        assertTrue(fault, fault.contains("Server.Dependancy"));
    }
}

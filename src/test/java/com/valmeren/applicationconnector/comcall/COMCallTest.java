package com.valmeren.applicationconnector.comcall;

import static org.junit.Assert.assertTrue;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.xml.nom.Node;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The COM call connector hosted by a processor over the COM bridge stand-in, whose ProgID
 * Test.Calculator is the Calculator class below: its type information read, a method called with
 * typed parameters, and a call of a method the object does not have or a type request without a
 * progID answered with the connector's faults.
 */
public class COMCallTest
{
    /**
     * Only add exists, so the Subtract method configured below must fail as an unknown method.
     */
    public static class Calculator
    {
        public int add(int a, int b)
        {
            return a + b;
        }
    }

    private static ConnectorHost host;

    @BeforeClass
    public static void start() throws Exception
    {
        System.setProperty("jcom.progid.Test.Calculator", Calculator.class.getName());
        host = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.comcall.COMCallService\"/>", new String[][] {
            {"GetTypeInfo", "<implementation type=\"COMCall\"/>"},
            {"Add", "<implementation type=\"COMCall\"><progID>Test.Calculator</progID><method>add</method><parameters><a/><b/></parameters></implementation>"},
            {"Subtract", "<implementation type=\"COMCall\"><progID>Test.Calculator</progID><method>subtract</method><parameters><a/><b/></parameters></implementation>"}});
    }

    @AfterClass
    public static void stop()
    {
        // Null if the constructor in start threw.
        if (host != null)
            host.close();
    }

    private static String call(String request) throws Exception
    {
        return Node.writeToString(host.call(request), false);
    }

    @Test
    public void readsTypesAndCallsAMethod() throws Exception
    {
        String types = call("<GetTypeInfo><progID>Test.Calculator</progID></GetTypeInfo>");
        // Type information names parameters by position (param1), not by the Java names.
        assertTrue(types, types.contains("<name>add</name><dataType>int</dataType><parameters><parameter><name>param1</name><dataType>int</dataType>"));
        String sum = call("<Add><a>2</a><b>3</b></Add>");
        // The result element repeats the method name and echoes the inputs: 2 + 3 gives 5.
        assertTrue(sum, sum.contains("<add><add>5</add><a>2</a><b>3</b></add>"));
    }

    @Test
    public void unknownMethodAndMissingProgIDAreFaults() throws Exception
    {
        String fault = call("<Subtract><a>2</a><b>3</b></Subtract>");
        assertTrue(fault, fault.contains("WCP-5-0001") && fault.contains("Failed to call the method"));
        // An empty progID element counts as missing.
        fault = call("<GetTypeInfo><progID/></GetTypeInfo>");
        assertTrue(fault, fault.contains("WCP-5-0002") && fault.contains("Missing progID"));
    }
}

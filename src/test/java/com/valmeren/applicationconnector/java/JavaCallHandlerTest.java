/*
 * Maps three method names onto the Java call connector, each implementation naming a class, a
 * method and typed parameters, and hosts them through a ClassRule that JUnit starts before the
 * tests and closes after them. Two of them call Math.max with i4 and r8 parameters, and the
 * results show that the int and the double overload were chosen. The third names a class that
 * doesn't exist and checks the fault string.
 */
package com.valmeren.applicationconnector.java;

import static org.junit.Assert.assertEquals;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The Java call connector hosted by a processor: the request's arguments are marshalled by the
 * data type of the implementation's parameters, which also picks the overload to call.
 */
public class JavaCallHandlerTest
{
    /**
     * The return value is read from tuple, old, max, max in the response, so both max entries
     * share that path.
     */
    @ClassRule
    public static final ConnectorHost host = ConnectorHost.rule("<configuration implementation=\"com.valmeren.applicationconnector.java.JavaCallHandler\"/>",
            new String[][] {
                { "MaxInt", "<implementation type=\"JavaCall\"><class>java.lang.Math</class><method scope=\"out\">max</method><parameters><a dt=\"i4\"/><b dt=\"i4\"/></parameters></implementation>" },
                { "MaxDouble", "<implementation type=\"JavaCall\"><class>java.lang.Math</class><method scope=\"out\">max</method><parameters><a dt=\"r8\"/><b dt=\"r8\"/></parameters></implementation>" },
                { "NoSuchClass", "<implementation type=\"JavaCall\"><class>com.valmeren.NoSuchClass</class><method>run</method></implementation>" } });

    @Test
    public void argumentsAreMarshalledByDataType() throws Exception
    {
        // Both arguments are declared i4, so Math.max(int,int) runs and the result is written as
        // "7", not "7.0".
        int response = host.call("<MaxInt><a>3</a><b>7</b></MaxInt>");
        assertEquals(Node.writeToString(response, false), "7", Find.firstData(response, "?<tuple><old><max><max>", null));
        // With r8 the double overload runs: 3 becomes 3.0 and the answer is 7.5, a value the int
        // overload could not return.
        response = host.call("<MaxDouble><a>3</a><b>7.5</b></MaxDouble>");
        assertEquals(Node.writeToString(response, false), "7.5", Find.firstData(response, "?<tuple><old><max><max>", null));
    }

    @Test
    public void unknownClassIsAFault() throws Exception
    {
        // The class cannot be loaded, so the answer must be a SOAP fault carrying this fault
        // string.
        int response = host.call("<NoSuchClass/>");
        assertEquals(Node.writeToString(response, false), "The specified class could not be found", Find.firstData(response, "?<SOAP:faultstring>", null));
    }
}

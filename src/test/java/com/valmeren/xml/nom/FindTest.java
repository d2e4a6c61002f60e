/*
 * Tests the Find path language on one parsed SOAP envelope shared by all tests. The paths covered
 * are plain steps from the base node, ? to search at and below the base, fChild for child
 * elements, attribute and data conditions, .parent steps and ^ up to an ancestor. match returns
 * every hit, while firstMatch returns the first hit or 0.
 */
package com.valmeren.xml.nom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class FindTest {

  private static int envelope;

  @BeforeClass
  public static void parse() throws Exception {
    envelope = new Document().parseString(
        "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<SOAP:Header><header><sender><user>cn=u</user></sender></header></SOAP:Header>"
        + "<SOAP:Body><Update xmlns=\"urn:m\">"
        + "<tuple key=\"a\"><old><entry><cn>first</cn></entry></old></tuple>"
        + "<tuple key=\"b\" level=\"2\"><old><entry><cn>second</cn></entry></old><new><entry><cn>third</cn></entry></new></tuple>"
        + "</Update></SOAP:Body></SOAP:Envelope>");
  }

  private static String cn(int node) {
    return Find.firstData(node, "?<cn>", null);
  }

  @Test
  public void pathsStartAtTheBaseNode() {
    int body = Find.firstMatch(envelope, "<SOAP:Envelope><SOAP:Body>");
    assertEquals("SOAP:Body", Node.getName(body));
    // The first step must name the base node itself, and the envelope is not SOAP:Body, so the
    // result is 0.
    assertEquals(0, Find.firstMatch(envelope, "<SOAP:Body>"));
    int update = Node.getFirstChild(body);
    assertEquals("first", cn(Find.firstMatch(update, "<Update><tuple><old><entry>")));
    // Both tuples have old/entry, so there are two hits; firstMatch gives the first tuple's.
    assertEquals(2, Find.match(update, "<Update><tuple><old><entry>").length);
    assertEquals("first", cn(Find.firstMatch(envelope, "<><><><tuple>"))); // steps of any name
  }

  @Test
  public void searchAnywhereChildrenAndPlainNames() {
    assertEquals("cn=u", Find.firstData(envelope, "?<header><sender><user>", null));
    assertEquals(envelope, Find.firstMatch(envelope, "?<SOAP:Envelope>")); // the base counts
    assertEquals(3, Find.match(envelope, "?<entry>").length);
    int update = Find.firstMatch(envelope, "?<SOAP:Body>fChild"); // fChild alone: child elements
    assertEquals("Update", Node.getName(update));
    assertEquals(2, Find.match(update, "fChild<tuple>").length);
    // The envelope's own children are only Header and Body, so no tuple is found.
    assertEquals(0, Find.firstMatch(envelope, "fChild<tuple>")); // children only
    assertEquals(Find.firstMatch(envelope, "?<user>"), Find.first(envelope, "user"));
  }

  @Test
  public void attributesDataParentsAndAncestors() {
    int b = Find.firstMatch(envelope, "?<tuple key=\"b\" level=\"2\">");
    assertEquals("b", Node.getAttribute(b, "key"));
    // A bare level requires that attribute to be present, and tuple "a" has none, so nothing
    // matches.
    assertEquals(0, Find.firstMatch(envelope, "?<tuple key=\"a\" level>"));
    // The empty name before the attribute lets an element of any name match on level="2" alone.
    assertArrayEquals(new int[] { b }, Find.match(envelope, "?< level=\"2\">"));
    // The data condition picks the cn holding third, and the four parent steps climb from that
    // match up to tuple b.
    assertEquals(b, Find.firstMatch(envelope, "?<cn>\"third\".parent.parent.parent.parent"));
    // After the dot a new step list starts at b, so <tuple> names b itself and the rest of the
    // path leads to its old cn.
    assertEquals("second", Find.firstData(envelope,
        "?<cn>\"third\".parent.parent.parent.parent.<tuple><old><entry><cn>", null));
    int third = Find.firstMatch(envelope, "?<new><entry>");
    assertEquals(b, Find.firstMatch(third, "<entry>^<tuple>"));
    assertEquals("second", cn(Find.firstMatch(third, "<entry>^<tuple><old>")));
  }
}

/*
 * Runs XPath selections and an XSLT transform over a nom tree. Prefixes are bound through
 * XPathMetaInfo, and results come back as element handles, attribute values, numbers or an
 * XPathResult; the transform's output is built in the input's Document.
 */
package com.valmeren.xml.xpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import org.junit.Test;

public class XPathTest {

  @Test
  public void selectAndTransformANomTree() throws Exception {
    Document doc = new Document();
    int root = doc.parseString("<o:orders xmlns:o=\"urn:orders\"><o:order id=\"1\"><o:qty>2</o:qty></o:order>"
        + "<o:order id=\"2\"><o:qty>5</o:qty></o:order></o:orders>");
    int second = Find.firstMatch(root, "?<o:order id=\"2\">");

    XPathMetaInfo meta = new XPathMetaInfo();
    meta.addNamespaceBinding("x", "urn:orders"); // another prefix, same namespace
    // Because x is bound to urn:orders it matches the o: elements, and only order 2 has a qty
    // above 3.
    NodeSet set = new XPath("//x:order[x:qty > 3]").selectNodeSet(root, meta);
    assertArrayEquals(new int[] { second }, set.getElementNodes());
    NodeSet ids = new XPath("/x:orders/x:order/@id").selectNodeSet(root, meta);
    assertArrayEquals(new String[] { "1", "2" }, ids.getAttributeValues());
    // local-name() needs no prefix binding, so no meta is passed; the qty values 2 and 5 sum to 7.
    assertEquals(7.0, new XPath("sum(//*[local-name()='qty'])").evaluateNumberResult(root), 0);
    XPathResult r = new XPath("count(x:order)").evaluate(root, meta);
    assertEquals(XPathResult.XPATH_NUMBER, r.getType());
    assertEquals(2.0, r.getNumberResult(), 0);

    XSLT xslt = XSLT.parseFromString("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
        + " xmlns:p=\"urn:orders\" exclude-result-prefixes=\"p\"><xsl:param name=\"tag\"/><xsl:template match=\"/\"><list>"
        + "<xsl:for-each select=\"//p:order\"><xsl:element name=\"{$tag}\"><xsl:value-of select=\"p:qty\"/></xsl:element>"
        + "</xsl:for-each></list></xsl:template></xsl:stylesheet>");
    XPathMetaInfo params = new XPathMetaInfo();
    // With tag set to "q", xsl:element names each output element q, and each holds its order's
    // qty.
    params.addVarBinding("tag", XPathResult.getInstance("q"));
    int list = xslt.xslTransform(root, params);
    assertEquals("<list><q>2</q><q>5</q></list>", Node.writeToString(list, false));
    assertEquals(doc, Node.getDocument(list));
  }
}

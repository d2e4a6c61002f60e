/*
 * Exercises the nom Document and Node API, in which nodes are int handles and 0 stands for no
 * node. The tests parse with and without whitespace and comments, read names, data and attributes,
 * edit and move nodes, write to strings, bytes and files, and move a run of siblings from one
 * document into another.
 */
package com.valmeren.xml.nom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DocumentTest {

  private static final String XML = "<?xml version=\"1.0\"?>\n"
      + "<root xmlns:a=\"urn:a\">\n  <!-- note -->\n  <item id=\"1\" a:kind=\"x\">one</item>\n"
      + "  <item id=\"2\">t&amp;wo</item>\n</root>";

  @Test
  public void parseChangeWriteRoundTrip() throws Exception {
    Document doc = new Document();
    int root = doc.parseString(XML);
    assertEquals("root", Node.getName(root));
    assertEquals(2, Node.getNumChildren(root)); // whitespace and comments are left out by default
    int second = Node.getLastChild(root);
    assertEquals("t&wo", Node.getData(second));
    assertEquals("a:kind", Node.getAttributeName(Node.getFirstChild(root), 2)); // 1-based, in order
    assertEquals("urn:a", Node.getAttributeNamespaceURI(Node.getFirstChild(root), 2));
    // Index 0 is below the 1-based range, so it gives null rather than an attribute.
    assertNull(Node.getAttributeName(root, 0));
    assertNull(Node.getPrefix(root)); // SOAPTransaction tells an unprefixed envelope by null
    assertEquals("a", Node.getAttributePrefix(Node.getFirstChild(root), 2));

    Node.setData(second, "two");
    Node.setAttribute(second, "id", "3");
    // The "<x>" is stored as text, so both writes below escape it as &lt;x&gt;.
    Node.setDataElement(root, "extra", "<x>");
    int first = Node.getFirstChild(root);
    // unlink detaches second and hands it back, so insert can put it in front of first. After
    // first is deleted, only the moved item and extra remain, in that order.
    Node.insert(Node.unlink(second), first); // move before the first item
    Node.delete(first);

    // With false the output is compact, with no header and no indentation; the WRITE_PRETTY |
    // WRITE_HEADER flags below add the utf-8 header and two-space indent.
    assertEquals("<root xmlns:a=\"urn:a\"><item id=\"3\">two</item><extra>&lt;x&gt;</extra></root>",
        Node.writeToString(root, false));
    String pretty = new String(Node.write(root, root, Node.WRITE_PRETTY | Node.WRITE_HEADER), StandardCharsets.UTF_8);
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns:a=\"urn:a\">\n  <item id=\"3\">two</item>\n"
        + "  <extra>&lt;x&gt;</extra>\n</root>", pretty);

    File f = File.createTempFile("nom", ".xml");
    try {
      Node.writeToFile(root, root, f.getPath(), Node.WRITE_PRETTY);
      // Comparing compact writes shows that the indentation written to the file is dropped again
      // on load, so the reloaded tree equals the original.
      int again = new Document().load(f.getPath());
      assertEquals(Node.writeToString(root, false), Node.writeToString(again, false));
    } finally {
      f.delete();
    }

    Document keep = new Document();
    keep.includeWhiteSpacesByParsing(1);
    keep.includeCommentsByParsing(1);
    int full = keep.parseString(XML);
    assertEquals(7, Node.getNumChildren(full)); // 4 whitespace nodes, the comment and the 2 items
    assertEquals(32, Node.getType(Node.getNextSibling(Node.getFirstChild(full))));
  }

  @Test
  public void emptyElementsHaveEmptyData() throws Exception {
    int empty = Node.getFirstChild(new Document().parseString("<a><b/></a>"));
    assertEquals("", Node.getData(empty));
    // The second argument does not replace the empty data of an existing node; it only takes
    // effect for the 0 handle two lines down.
    assertEquals("", Node.getData(empty, "x"));
    assertEquals("x", Node.getDataWithDefault(empty, "x")); // only this one defaults empty data
    assertEquals("x", Node.getData(0, "x")); // no node
  }

  @Test(expected = XMLException.class)
  public void malformedInputThrows() throws Exception {
    new Document().load("<a><b></a>".getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void handlesWorkAcrossDocumentsAndRunsMoveAsOne() throws Exception {
    Document d1 = new Document();
    Document d2 = new Document();
    int target = d1.parseString("<response/>");
    int t1 = d2.createElement("tuple");
    d2.createTextElement("n", "1", t1);
    int t2 = d2.createElement("tuple");
    // This puts t2 after t1 without giving either a parent, which is what lets both move together
    // next.
    Node.append(t2, t1); // a parentless run of two tuples
    assertEquals(t2, Node.getNextSibling(t1));
    assertEquals(0, Node.getParent(t2));

    Node.appendToChildren(t1, 0, target); // last 0: the run up to its end
    assertEquals("<response><tuple><n>1</n></tuple><tuple/></response>", Node.writeToString(target, false));
    assertEquals(d1, Node.getDocument(t2));
    assertEquals(5, d1.getNumUsedNodes(false)); // response, 2 tuples, n and its data
    assertEquals(0, d2.getNumUsedNodes(false));

    // The copy is a separate tree in d1. Deleting target removes target and all its descendants,
    // so afterwards the copy is the only used node d1 lists.
    int copy = Node.duplicate(target);
    Node.delete(target);
    assertNull(Node.getName(t1)); // deleted with its tree
    assertArrayEquals(new int[] { copy }, d1.getUsedNodesList());
  }
}

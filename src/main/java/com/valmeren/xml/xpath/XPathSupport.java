package com.valmeren.xml.xpath;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;
import com.valmeren.xml.xpath.exception.IllegalOperationException;
import com.valmeren.xml.xpath.exception.InvalidFormatException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * The bodies of the xpath natives. The objects behind the handles (expressions, meta infos, results,
 * node sets, result nodes and stylesheets) live in a table keyed by positive long handles.
 * Expressions and stylesheets run with the JDK's javax.xml.xpath and javax.xml.transform over
 * a namespace-aware org.w3c.dom copy of the NOM tree; nodes found are mapped back to NOM handles.
 */
final class XPathSupport {
  private XPathSupport() {
  }

  private static final Map<Long, Object> s_objects = new ConcurrentHashMap<Long, Object>();
  private static final AtomicLong s_next = new AtomicLong(1);

  static long put(Object o) {
    long h = s_next.getAndIncrement();
    s_objects.put(Long.valueOf(h), o);
    return h;
  }

  static Object get(long h) {
    return s_objects.get(Long.valueOf(h));
  }

  static void remove(long h) {
    s_objects.remove(Long.valueOf(h));
  }

  // ------------------------------------------------------------------ objects

  /** The state of an XPathMetaInfo. */
  static final class Meta {
    final Map<String, String> namespaces = new LinkedHashMap<String, String>();
    final Map<String, XPathResult> variables = new LinkedHashMap<String, XPathResult>();
    final List<String> idAttributes = new ArrayList<String>();
  }

  /** The value of an XPathResult; type as in XPathResult.XPATH_*. */
  static final class Result {
    int type;
    double number;
    boolean bool;
    String string;
    long nodeSet;
    Object custom;
  }

  /** One node of a result: an element or data node (node), or an attribute of element node. */
  static final class ResultItem {
    int node;
    String attribute;
    int type;
  }

  static final class Set {
    final List<Long> items = new ArrayList<Long>();
  }

  // ------------------------------------------------------------------ mirror

  /** A namespace-aware DOM copy of a NOM tree, with the NOM handle of every copied node. */
  static final class Mirror {
    final org.w3c.dom.Document doc;
    final IdentityHashMap<org.w3c.dom.Node, Integer> handles = new IdentityHashMap<org.w3c.dom.Node, Integer>();
    final Map<Integer, org.w3c.dom.Node> nodes = new HashMap<Integer, org.w3c.dom.Node>();

    Mirror(int top, Meta meta) {
      try {
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
        f.setNamespaceAware(true);
        doc = f.newDocumentBuilder().newDocument();
      } catch (ParserConfigurationException e) {
        throw new IllegalOperationException(e.toString());
      }
      if (top != 0) {
        org.w3c.dom.Node n = copy(top, meta);
        if (n != null) {
          doc.appendChild(n);
        }
      }
    }

    private org.w3c.dom.Node copy(int node, Meta meta) {
      org.w3c.dom.Node out;
      switch (Node.getType(node)) {
      case 8: {
        String name = Node.getName(node);
        String uri = Node.getNamespaceURI(node);
        Element e = doc.createElementNS(uri == null || uri.length() == 0 ? null : uri, name);
        int count = Node.getNumAttributes(node);
        for (int i = 1; i <= count; i++) {
          String an = Node.getAttributeName(node, i);
          String av = Node.getAttribute(node, an);
          if (an.equals("xmlns") || an.startsWith("xmlns:")) {
            e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, an, av);
          } else if (an.indexOf(':') > 0) {
            String au = Node.getAttributeNamespaceURI(node, i);
            e.setAttributeNS(au == null || au.length() == 0 ? null : au, an, av);
          } else {
            e.setAttributeNS(null, an, av);
          }
          if (meta != null && meta.idAttributes.contains(an)) {
            e.setIdAttribute(an, true);
          }
        }
        for (int c = Node.getFirstChild(node); c != 0; c = Node.getNextSibling(c)) {
          org.w3c.dom.Node k = copy(c, meta);
          if (k != null) {
            e.appendChild(k);
          }
        }
        out = e;
        break;
      }
      case 16:
        out = doc.createTextNode(Node.getData(node, ""));
        break;
      case 32:
        out = doc.createComment(Node.getData(node, ""));
        break;
      default:
        return null;
      }
      handles.put(out, Integer.valueOf(node));
      nodes.put(Integer.valueOf(node), out);
      return out;
    }

    int handleOf(org.w3c.dom.Node n) {
      Integer h = handles.get(n);
      return h == null ? 0 : h.intValue();
    }
  }

  // ------------------------------------------------------------------ XPath

  private static final NamespaceContext ANY_NAMESPACE = new NamespaceContext() {
    public String getNamespaceURI(String prefix) {
      return "urn:any:" + prefix;
    }

    public String getPrefix(String uri) {
      return null;
    }

    public Iterator<String> getPrefixes(String uri) {
      return null;
    }
  };

  private static javax.xml.xpath.XPath newXPath(final Meta meta, boolean check) {
    javax.xml.xpath.XPath xp = XPathFactory.newDefaultInstance().newXPath();
    if (check) {
      xp.setNamespaceContext(ANY_NAMESPACE);
      xp.setXPathVariableResolver(name -> "");
      xp.setXPathFunctionResolver((name, arity) -> args -> "");
      return xp;
    }
    xp.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        String uri = meta == null ? null : meta.namespaces.get(prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
      }

      public String getPrefix(String uri) {
        return null;
      }

      public Iterator<String> getPrefixes(String uri) {
        return null;
      }
    });
    xp.setXPathVariableResolver(name -> {
      XPathResult r = meta == null ? null : meta.variables.get(name.getLocalPart());
      return r == null ? null : toJava(r);
    });
    xp.setXPathFunctionResolver((name, arity) -> new CustomFunction(name));
    return xp;
  }

  /** Calls XPathMetaInfo.executeCustomFunction with "class.method", the class being the function's namespace. */
  private static final class CustomFunction implements XPathFunction {
    private final QName name;

    CustomFunction(QName name) {
      this.name = name;
    }

    public Object evaluate(List args) throws XPathFunctionException {
      String cls = name.getNamespaceURI();
      if (cls.startsWith("java:")) {
        cls = cls.substring(5);
      }
      XPathResultEx[] in = new XPathResultEx[args.size()];
      long[] handles = new long[in.length + 1];
      for (int i = 0; i < in.length; i++) {
        handles[i] = fromJava(args.get(i));
        in[i] = new XPathResultEx(handles[i]);
      }
      handles[in.length] = newResult();
      XPathResultEx out = new XPathResultEx(handles[in.length]);
      try {
        XPathMetaInfo.executeCustomFunction(cls + "." + name.getLocalPart(), in, out);
        return toJava(out);
      } catch (Exception e) {
        throw new XPathFunctionException(e);
      } finally {
        for (int i = 0; i < handles.length; i++) {
          remove(handles[i]);
        }
      }
    }
  }

  static long newResult() {
    Result r = new Result();
    r.type = XPathResult.XPATH_STRING;
    r.string = "";
    return put(r);
  }

  private static long fromJava(Object o) {
    Result r = new Result();
    if (o instanceof Boolean) {
      r.type = XPathResult.XPATH_BOOLEAN;
      r.bool = ((Boolean) o).booleanValue();
    } else if (o instanceof Number) {
      r.type = XPathResult.XPATH_NUMBER;
      r.number = ((Number) o).doubleValue();
    } else if (o instanceof String) {
      r.type = XPathResult.XPATH_STRING;
      r.string = (String) o;
    } else {
      r.type = XPathResult.XPATH_CUSTOM;
      r.custom = o;
    }
    return put(r);
  }

  /** The value of an XPathResult as javax.xml.xpath expects it. */
  private static Object toJava(XPathResult x) {
    switch (x.getType()) {
    case XPathResult.XPATH_BOOLEAN:
      return Boolean.valueOf(x.getBooleanResult());
    case XPathResult.XPATH_NUMBER:
      return Double.valueOf(x.getNumberResult());
    case XPathResult.XPATH_STRING:
      return x.getStringResult();
    case XPathResult.XPATH_CUSTOM:
      return x.getCustomResultObject();
    default:
      return "";
    }
  }

  /** Checks the syntax and returns the handle of the expression, or 0 when it does not parse. */
  static long compile(String expression) {
    try {
      newXPath(null, true).compile(expression);
    } catch (XPathExpressionException e) {
      return 0;
    }
    return put(expression);
  }

  /** The object of handle h, which must be of the given type. */
  private static <T> T get(long h, Class<T> type, String what) {
    Object o = get(h);
    if (!type.isInstance(o)) {
      throw new IllegalOperationException("Invalid " + what + " handle " + h);
    }
    return type.cast(o);
  }

  private static String expression(long h) {
    return get(h, String.class, "XPath");
  }

  /** The context node of a result-node handle. */
  static int contextOf(long resultNode) {
    Object o = get(resultNode);
    return o instanceof ResultItem ? ((ResultItem) o).node : 0;
  }

  private static Meta meta(XPathMetaInfo m) {
    return m == null ? null : (Meta) get(m.handle());
  }

  static XPathEvaluationResult<?> eval(long xpath, int node, XPathMetaInfo metaInfo) {
    Meta meta = meta(metaInfo);
    String expr = expression(xpath);
    Mirror mirror = new Mirror(node == 0 ? 0 : Node.getRoot(node), meta);
    Object context = node == 0 ? mirror.doc : mirror.nodes.get(Integer.valueOf(node));
    try {
      XPathExpression x = newXPath(meta, false).compile(expr);
      XPathEvaluationResult<?> r = x.evaluateExpression(context, XPathEvaluationResult.class);
      return new Evaluated(r, mirror);
    } catch (XPathExpressionException e) {
      throw new InvalidFormatException("Cannot evaluate " + expr + ": " + e.getMessage());
    }
  }

  /** An evaluation result together with the mirror its nodes belong to. */
  static final class Evaluated implements XPathEvaluationResult<Object> {
    final XPathEvaluationResult<?> result;
    final Mirror mirror;

    Evaluated(XPathEvaluationResult<?> result, Mirror mirror) {
      this.result = result;
      this.mirror = mirror;
    }

    public XPathResultType type() {
      return result.type();
    }

    public Object value() {
      return result.value();
    }
  }

  private static List<org.w3c.dom.Node> nodesOf(XPathEvaluationResult<?> r) {
    List<org.w3c.dom.Node> out = new ArrayList<org.w3c.dom.Node>();
    Object v = r.value();
    if (v instanceof XPathNodes) {
      for (org.w3c.dom.Node n : (XPathNodes) v) {
        out.add(n);
      }
    } else if (v instanceof org.w3c.dom.Node) {
      out.add((org.w3c.dom.Node) v);
    }
    return out;
  }

  /** A NodeSet handle for the nodes of an evaluation; nodes outside the NOM tree are left out. */
  static long nodeSet(XPathEvaluationResult<?> r) {
    Evaluated e = (Evaluated) r;
    Set s = new Set();
    for (org.w3c.dom.Node n : nodesOf(e.result)) {
      ResultItem item = new ResultItem();
      if (n instanceof Attr) {
        item.node = e.mirror.handleOf(((Attr) n).getOwnerElement());
        item.attribute = n.getNodeName();
        item.type = ResultNode.ATTRIBUTE;
      } else {
        item.node = e.mirror.handleOf(n);
        item.type = Node.getType(item.node);
      }
      if (item.node != 0) {
        s.items.add(Long.valueOf(put(item)));
      }
    }
    return put(s);
  }

  static long result(XPathEvaluationResult<?> r) {
    Result res = new Result();
    switch (r.type()) {
    case BOOLEAN:
      res.type = XPathResult.XPATH_BOOLEAN;
      res.bool = ((Boolean) r.value()).booleanValue();
      break;
    case NUMBER:
      res.type = XPathResult.XPATH_NUMBER;
      res.number = ((Number) r.value()).doubleValue();
      break;
    case STRING:
      res.type = XPathResult.XPATH_STRING;
      res.string = (String) r.value();
      break;
    case NODESET:
    case NODE:
      res.type = XPathResult.XPATH_NODESET;
      res.nodeSet = nodeSet(r);
      break;
    default:
      res.type = XPathResult.XPATH_CUSTOM;
      res.custom = r.value();
    }
    return put(res);
  }

  static String string(long xpath, int node) {
    XPathEvaluationResult<?> r = eval(xpath, node, null);
    Object v = r.value();
    if (v instanceof Double) {
      return numberString(((Double) v).doubleValue());
    }
    if (r.type() == XPathEvaluationResult.XPathResultType.NODESET || r.type() == XPathEvaluationResult.XPathResultType.NODE) {
      List<org.w3c.dom.Node> l = nodesOf(((Evaluated) r).result);
      return l.isEmpty() ? "" : l.get(0).getTextContent();
    }
    return String.valueOf(v);
  }

  private static String numberString(double d) {
    if (d == Math.rint(d) && !Double.isInfinite(d)) {
      return String.valueOf((long) d);
    }
    return String.valueOf(d);
  }

  static boolean bool(long xpath, int node) {
    XPathEvaluationResult<?> r = eval(xpath, node, null);
    Object v = r.value();
    if (v instanceof Boolean) {
      return ((Boolean) v).booleanValue();
    }
    if (v instanceof Double) {
      double d = ((Double) v).doubleValue();
      return d != 0 && !Double.isNaN(d);
    }
    if (v instanceof String) {
      return ((String) v).length() > 0;
    }
    return !nodesOf(((Evaluated) r).result).isEmpty();
  }

  static double number(long xpath, int node) {
    XPathEvaluationResult<?> r = eval(xpath, node, null);
    Object v = r.value();
    if (v instanceof Number) {
      return ((Number) v).doubleValue();
    }
    if (v instanceof Boolean) {
      return ((Boolean) v).booleanValue() ? 1 : 0;
    }
    String s = v instanceof String ? (String) v : string(xpath, node);
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  // ------------------------------------------------------------------ node sets

  static Set set(long h) {
    return get(h, Set.class, "NodeSet");
  }

  static ResultItem item(long h) {
    return get(h, ResultItem.class, "ResultNode");
  }

  static long step(long set, long current, int delta) {
    List<Long> items = set(set).items;
    int i = items.indexOf(Long.valueOf(current)) + delta;
    return i >= 0 && i < items.size() ? items.get(i).longValue() : 0;
  }

  /** The NOM handles of the set's nodes, or (attributes) the elements that own its attributes. */
  static int[] nodes(long set, boolean attributes) {
    List<Integer> out = new ArrayList<Integer>();
    for (Long h : set(set).items) {
      ResultItem it = item(h.longValue());
      if ((it.attribute != null) == attributes) {
        out.add(Integer.valueOf(it.node));
      }
    }
    int[] a = new int[out.size()];
    for (int i = 0; i < a.length; i++) {
      a[i] = out.get(i).intValue();
    }
    return a;
  }

  static int attributeCount(long set) {
    return nodes(set, true).length;
  }

  static String[] attributeValues(long set) {
    List<String> out = new ArrayList<String>();
    for (Long h : set(set).items) {
      ResultItem it = item(h.longValue());
      if (it.attribute != null) {
        out.add(Node.getAttribute(it.node, it.attribute));
      }
    }
    return out.toArray(new String[out.size()]);
  }

  static void deleteSet(long h) {
    Object o = get(h);
    if (o instanceof Set) {
      for (Long i : ((Set) o).items) {
        remove(i.longValue());
      }
      remove(h);
    }
  }

  static String value(ResultItem it) {
    if (it.attribute != null) {
      return Node.getAttribute(it.node, it.attribute);
    }
    return Node.getData(it.node, "");
  }

  // ------------------------------------------------------------------ XSLT

  static long stylesheet(StreamSource source) {
    try {
      return put(TransformerFactory.newDefaultInstance().newTemplates(source));
    } catch (TransformerException e) {
      throw new InvalidFormatException("Invalid stylesheet: " + e.getMessage());
    }
  }

  static long stylesheetFromString(String xsl) {
    if (xsl == null) {
      throw new InvalidFormatException("Invalid stylesheet: null");
    }
    return stylesheet(new StreamSource(new StringReader(xsl)));
  }

  /** The output of the stylesheet applied to the subtree of node. */
  static String transform(long xslt, int node, XPathMetaInfo metaInfo) {
    Object o = get(xslt);
    if (!(o instanceof Templates) || Node.getType(node) != 8) {
      throw new IllegalOperationException("Invalid XSLT handle or node");
    }
    Meta meta = meta(metaInfo);
    Mirror mirror = new Mirror(node, meta);
    try {
      Transformer t = ((Templates) o).newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      if (meta != null) {
        for (Map.Entry<String, XPathResult> v : meta.variables.entrySet()) {
          t.setParameter(v.getKey(), toJava(v.getValue()));
        }
      }
      StringWriter w = new StringWriter();
      t.transform(new DOMSource(mirror.doc), new StreamResult(w));
      return w.toString();
    } catch (TransformerException e) {
      throw new IllegalOperationException("Transformation failed: " + e.getMessage());
    }
  }

  /** The output parsed into a new tree of node's document; 0 when the output is no XML. */
  static int transformToNode(long xslt, int node, XPathMetaInfo metaInfo) {
    String out = transform(xslt, node, metaInfo);
    Document doc = Node.getDocument(node);
    try {
      return doc.parseString(out);
    } catch (XMLException e) {
      return 0;
    } catch (java.io.UnsupportedEncodingException e) {
      return 0;
    }
  }
}

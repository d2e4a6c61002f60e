/*
 * Collects WSDL 1.1 definitions from one or more DOM documents into three tables keyed by name:
 * operation parsers from portType, message elements, and top-level schema elements from types.
 * Adding a document only stores nodes; nothing is resolved until parse. Messages and elements may
 * therefore appear after the operations that use them, or in another document, as long as every
 * document is added first. parse opens one manager, runs each operation parser against it, and
 * then finishes it.
 */
package com.valmeren.tools.tiger.frontend.wsdl;

import com.valmeren.tools.tiger.Backend;
import com.valmeren.tools.tiger.Frontend;
import com.valmeren.tools.tiger.GeneratorException;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSDLFrontend implements Frontend {

    private Backend backend;
    /**
     * Keyed by operation name; Hashtable.put replaces any earlier operation with the same name.
     * Hashtable enumeration order is unspecified, so operations reach the manager in no fixed
     * order.
     */
    private Hashtable outputs = new Hashtable();
    /**
     * Messages and elements are keyed by local name alone, ignoring targetNamespace, so a later
     * entry with the same name replaces the earlier one.
     */
    private Hashtable messages = new Hashtable();
    private Hashtable elements = new Hashtable();

    /**
     *  Set the backend
     *
     *  @param backend the backend object
     */
    public void setBackend(Backend backend) {
        this.backend = backend;
    }

    /**
     *  Get the backend
     *
     *  @return the backend object
     */
    public Backend getBackend() {
        return backend;
    }

    /**
     *  get number of entries in this frontend
     *
     *  @return number of elements
     */
    public int getSize() {
        // Counts registered operations only, so a document that holds just messages or types
        // reports zero and parse does nothing.
        return outputs.size();
    }

    public void addDocument(Document document) {
        // start by extracting all the definitions
        NodeList allDefinitions = document.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "definitions");

        // iterate through all the definitions
        int numDefinitions = allDefinitions.getLength();
        // getElementsByTagNameNS finds definitions at any depth, in document order, but only in
        // the WSDL 1.1 namespace; definitions in any other namespace, or in none, add nothing.
        for (int i = 0; i < numDefinitions; i++) {
            addElement((Element) allDefinitions.item(i));
        }
    }

    /**
     *  add a WSDL definitions element
     *
     *  @param definitions the definitions element
     */
    private void addElement(Element definitions) {

        // get the target namespace
        String targetNamespace = definitions.getAttribute("targetNamespace");

        // iterate through all child elements
        Node child = definitions.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                Element element = (Element) child;
                // Other children, such as binding or service, are passed over.
                if (element.getLocalName().equals("portType")) {
                    addPortType(element);
                }
                else
                if (element.getLocalName().equals("types")) {
                    addTypes(element);
                }
                else
                if (element.getLocalName().equals("message")) {
                    addMessage(element);
                }
            }
            child = child.getNextSibling();
        }
    }
    
    Element getMessage(String name) {
        return (Element) messages.get(name);
    }

    Element getElement(String name) {
        return (Element) elements.get(name);
    }
    
    private void addTypes(Element typesElement) {
        // iterate through all child elements
        Node child = typesElement.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                Element element = (Element) child;
                // Only schema children of types are searched, and within them addSchema registers
                // only direct element children; complexType and other declarations at that level
                // are not stored.
                if (element.getLocalName().equals("schema")) {
                    addSchema(element);
                }
            }
            child = child.getNextSibling();
        }
    }

    private void addSchema(Element schemaElement) {
        // iterate through all child elements
        Node child = schemaElement.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                Element element = (Element) child;
                if (element.getLocalName().equals("element")) {
                    String name = element.getAttribute("name");
                    elements.put(name, element);
                }
            }
            child = child.getNextSibling();
        }
    }

    private void addMessage(Element messageElement) {
        String name = messageElement.getAttribute("name");
        messages.put(name, messageElement);
    }

    private void addPortType(Element portTypeElement) {
        // iterate through all child elements
        Node child = portTypeElement.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                Element element = (Element) child;
                if (element.getLocalName().equals("operation")) {
                    // Creating the parser does no checking: a missing or reserved name is reported
                    // only when parse runs.
                    OperationParser operation = new OperationParser(element, this);
                    outputs.put(operation.getName(), operation);
                }
            }
            child = child.getNextSibling();
        }
    }

    /**
     *  Parse all elements that were added
     */
    public void parse() throws GeneratorException {
        
        // quit if no operations found
        if ((getSize()) <= 0) {
            return;
        }

        // The manager is created only when at least one operation exists, and all operations share
        // it. initialize runs before the first addOperation and finish after the last one.
        IManager manager = backend.createManagerOutput();
        manager.initialize();
        
        Enumeration interfaceParsers = outputs.elements();
        while (interfaceParsers.hasMoreElements()) {
            OperationParser output = (OperationParser) interfaceParsers.nextElement();
            // A GeneratorException from one operation leaves parse at once, so later operations
            // are not parsed and manager.finish is not reached.
            output.parse(manager);
        }

        manager.finish();
    }
}

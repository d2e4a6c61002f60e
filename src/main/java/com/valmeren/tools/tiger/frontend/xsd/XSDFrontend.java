package com.valmeren.tools.tiger.frontend.xsd;

import com.valmeren.tools.tiger.Backend;
import com.valmeren.tools.tiger.Frontend;
import com.valmeren.tools.tiger.GeneratorException;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collects named complexTypes from both the 2001 and the older 2000/10 XML Schema namespaces and
 * generates one output per type.
 */
public class XSDFrontend implements Frontend {

    private Backend backend;
    /**
     * Keyed by type name, so same-named types from different schemas or namespaces overwrite one
     * another.
     */
    private Hashtable outputs = new Hashtable();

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
     * 
     *  @return the backend object
     */
    public Backend getBackend() {
        return backend;
    }

    /**
     *  get number of entries in this frontend
     * 
     * 
     *  @return number of elements
     */
    public int getSize() {
        return outputs.size();
    }

    public void addDocument(Document document) {
        // start by extracting all the schema elements
        NodeList allInterfaces = document.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema");
        // iterate through all the schemas
        int numInterface = allInterfaces.getLength();
        for (int i = 0; i < numInterface; i++) {
            addElement((Element) allInterfaces.item(i));
        }

        // go for the XSD2000 style
        allInterfaces = document.getElementsByTagNameNS("http://www.w3.org/2000/10/XMLSchema", "schema");
        // iterate through all the schemas
        numInterface = allInterfaces.getLength();
        for (int i = 0; i < numInterface; i++) {
            addElement((Element) allInterfaces.item(i));
        }
    }

    /**
     *  add the complex types of a schema
     * 
     * 
     *  @param schema the schema element
     */
    private void addElement(Element schema) {
        // iterate through all child elements
        Node child = schema.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                Element element = (Element) child;
                if (element.getLocalName().equals("complexType")) {
                    ComplexTypeParser complexType = new ComplexTypeParser(element, this);
                    outputs.put(complexType.getName(), complexType);
                } else
                if (element.getLocalName().equals("element")) {

                }
            }
            child = child.getNextSibling();
        }
    }


    /**
     *  Parse all elements that were added
     */
    public void parse() throws GeneratorException {
        // quit if no complex types found
        if ((getSize()) <= 0) {
            return;
        }

        // Hashtable order is unspecified, and the first failing type aborts the rest.
        Enumeration interfaceParsers = outputs.elements();
        while (interfaceParsers.hasMoreElements()) {
            ComplexTypeParser output = (ComplexTypeParser) interfaceParsers.nextElement();
            output.parse();
        }
    }
}

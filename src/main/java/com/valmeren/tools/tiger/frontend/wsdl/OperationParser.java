/*
 * Turns one WSDL portType operation into calls on an IOperation obtained from the manager.
 * WSDLFrontend creates it while documents are being added, but calls parse only later, so message
 * and element names are looked up in the frontend's tables at parse time. parse drives the output
 * in a fixed order: initialize, then name, then body, parameters or return type for each input or
 * output child in document order, then finish. Any failure comes back as a GeneratorException that
 * carries the original exception's text.
 */
package com.valmeren.tools.tiger.frontend.wsdl;

import com.valmeren.tools.tiger.Backend;
import com.valmeren.tools.tiger.GeneratorException;
import com.valmeren.tools.tiger.Symbol;
import com.valmeren.xml.dom.DOMUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OperationParser {
	private Element operationElement;
	private IOperation operationOutput;
	private Vector symbolTable = new Vector();
	private WSDLFrontend wsdl;
	private Backend backend;
	
	/**
	 *  Create a parser that can parse one operation
	 * 
	 *  @param operationElement operation node
	 *  @param wsdl owner frontend
	 */
	public OperationParser(Element operationElement, WSDLFrontend wsdl) {
		this.operationElement = operationElement;
		this.wsdl = wsdl;
		// The backend is read once, at construction, so WSDLFrontend.setBackend must run before
		// the document that creates this parser is added; otherwise parse fails at the
		// reserved-word check.
		this.backend = wsdl.getBackend();
	}

	/**
	 *  Get the service name (used for the registry)
	 *  
	 *  @return name
	 */
	String getName() {
		// DOM returns an empty string for a missing attribute, which parse rejects before any
		// output is created; WSDLFrontend also uses this value as the parser's key.
		return operationElement.getAttribute("name");
	}
	
	/**
	 *  Parse the service definition and produce stubs
	 *  
	 *  @param manager the manager interface
	 *  @exception GeneratorException an error occurred
	 */
	public void parse(IManager manager) throws GeneratorException {
	    checkAttributes();

        // no use to continue with illegal names
        if (getName().equals("")) {
			throw new GeneratorException("Missing 'name=' attribute in <operation>");
		}
		
        // no use to continue with illegal names
        if (backend.isReservedWord(getName())) {
			throw new GeneratorException("<" + getName() + "> is a reserved word; please specify another name=\"....\"");
		}
		
		// Setting this to null lets the catch block tell whether addOperation returned an output;
		// without it, a repeated parse call could finish the previous call's output.
		operationOutput = null;
		try {
			// The manager receives this parser itself, so it can read the operation name through
			// getName before initialize is called on the output it returns.
			operationOutput = manager.addOperation(this);
			operationOutput.initialize();
			operationOutput.name(operationElement.getAttribute("name"));
			
			Node child = operationElement.getFirstChild();
			// Only element children are examined, and whitespace text and comments between them
			// are passed over. Any element other than input or output aborts the whole operation,
			// and a second input calls body again.
			while (child != null) {
				if (child instanceof Element) {
					Element element = (Element) child;
					if (element.getLocalName().equals("input")) {
						input(element);
					} else
					if (element.getLocalName().equals("output")) {
						output(element);
					} else
				    {
				        throw new GeneratorException("Encountered unknown element <" + element.getLocalName() + "> in operation " + getName());
				    }
				}
				child = child.getNextSibling();
			}
			operationOutput.finish();
		} catch(Exception e) {
			// If addOperation itself threw, operationOutput is still null and there is no output
			// to finish.
			if (operationOutput != null) {
				operationOutput.finish();
			}
			// Only the text of the caught exception survives the wrapping. A GeneratorException
			// thrown by input or output is wrapped again, so its message appears with its class
			// name in front, as toString formats it.
			throw new GeneratorException(e.toString());
		}
	}
	
	/**
	 *  get the target namespace
	 * 
	 *  @param definitionsElement definitions element
	 *  @return the namespace
	 */
	private String getTargetNamespace(Element definitionsElement) {
	    if (definitionsElement == null) {
	        return null;
	    }
		return null;
	}
	

	/**
	 *  The input element
	 *  
	 *  @param inputElement input element
	 *  @exception GeneratorException an error occurred
	 */
	private void input(Element inputElement) throws GeneratorException {
        // The first part of the referenced message resolves to a schema element, and that element
        // becomes the operation body.
        Element inputElementDefinition = getMessageDefinition(inputElement);
        operationOutput.body(new Symbol(inputElementDefinition));
		// Parameters are the named element children directly under the body's complexType. Unnamed
		// children, and any whose Symbol tag name is cursor, are skipped. If there is no
		// complexType, the operation has a body and no parameters.
		Element complexType = DOMUtils.getChildElement(inputElementDefinition, "complexType", null, null);
		if (complexType != null) {
		    Node child = complexType.getFirstChild();
	        while (child != null) {
	            if ((child instanceof Element)) {
	                Element element = (Element) child;
	                if (element.hasAttribute("name")) {
		                Symbol symbol = new Symbol(element);
		                if (!symbol.getTagName().equals("cursor")) {
		                    operationOutput.parameter(symbol);
		                }
	                }
	            }
	            child = child.getNextSibling();
	        }
		}
	}
	
	/**
	 *  determine the return type from the given output element
	 *  
	 *  @param outputElement the output element
	 *  @exception GeneratorException an error occurred
	 */
	private void output(Element outputElement) throws GeneratorException {

		boolean checkForTuple = true;
        Element outputElementDefinition = getMessageDefinition(outputElement);

		Element definingElement = null;
		Element tupleElement = null;
		
		Element complexType = DOMUtils.getChildElement(outputElementDefinition, "complexType", null, null);
		if (complexType == null) {
		    throw new GeneratorException("Response of operation " + getName() + " should be a complex type");
		}
		
		
		// nested tuple & old in the return value
		tupleElement = DOMUtils.getChildElement(complexType, "element", "name", "tuple");
		if (tupleElement == null) {
			checkForTuple = false;
			definingElement = DOMUtils.getChildElement(complexType, "element", null, null);
			// In the plain shape the response definition stands in for the tuple, so the
			// cardinality copied below comes from the response element itself.
			tupleElement = outputElementDefinition;
			if (definingElement == null) {
		       throw new GeneratorException("Content of <complexType> in response of operation " + getName() + " is not properly defined");
			}
		}
		
		if (checkForTuple) {
			complexType = DOMUtils.getChildElement(tupleElement, "complexType", null, null);
			if (complexType == null) {
				throw new GeneratorException("Content of <tuple> in operation " + getName() + " should be a complex type");
			}
			
		    Element old = DOMUtils.getChildElement(complexType, "element", "name", "old");
		    if (old == null) {
		    	throw new GeneratorException("Content of <tuple> in response of operation " + getName() + " should contain <old> definition");
		    }

		    complexType = DOMUtils.getChildElement(old, "complexType", null, null);
		    if (complexType == null) {
		    	throw new GeneratorException("Content of <old> in response of operation " + getName() + " should be a complex type");
		    }
		    
			definingElement = DOMUtils.getChildElement(complexType, "element", null, null);
			if (definingElement == null) {
				throw new GeneratorException("Content of <old> in response of operation " + getName() + " is not properly defined");
			}
		}
		
		Symbol symbol = new Symbol(definingElement);
		Symbol tupleSymbol = new Symbol(tupleElement);
		// The return symbol keeps its own type but takes its cardinality from the tuple element,
		// or from the response element in the plain shape. So repetition declared on the wrapper,
		// not on the inner element, decides the returned cardinality.
		symbol.setCardinality(tupleSymbol.getCardinality());
		operationOutput.returnType(symbol);
	}
	

	/**
	 *  Resolve a message reference into a defining element
	 *  
	 *  @param referenceElement element to lookup
	 *  @return the definition
	 *  @exception GeneratorException not found!
	 */
	private Element getMessageDefinition(Element referenceElement) throws GeneratorException {
        // References resolve by local name only: in "tns:LoginRequest" the colon is at 3, so the
        // name becomes "LoginRequest". A reference that starts with ':' is looked up unchanged,
        // and one that ends in ':' is rejected because nothing follows the prefix.
        String name = referenceElement.getAttribute("message");
        
        // strip the namespace prefix
        int colon = name.indexOf(':');
        if (colon > 0) {
            if (colon >= name.length()-1) {
                throw new GeneratorException("Invalid message reference " + name + " in operation " + getName());
            }
            name = name.substring(colon+1);
        }
        Element message = wsdl.getMessage(name);
        
        if (message == null) {
            throw new GeneratorException("Message with name " + name + " (in operation " + getName() + ") does not exist");
        }
        
        // Only the first part child of the message is used, and later parts are ignored; a message
        // with no part fails below.
        Node child = message.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                Element element = (Element) child;
                if (element.getLocalName().equals("part")) {
                    return getDefiningElement(element);
                }
            }
            child = child.getNextSibling();
        }
        
        throw new GeneratorException("Message part not defined in message " + name + " (in operation " + getName() + ")");
    }

    /**
     * Resolves a part's element attribute to a registered schema element, stripping the prefix as
     * getMessageDefinition does. So two elements with the same local name in different namespaces
     * cannot be told apart.
     */
    private Element getDefiningElement(Element part) throws GeneratorException {
        
        String name = part.getAttribute("element");
        
        // strip the namespace prefix
        int colon = name.indexOf(':');
        if (colon > 0) {
            if (colon >= name.length()-1) {
                throw new GeneratorException("Invalid element reference " + name + " in operation " + getName());
            }
            name = name.substring(colon+1);
        }
        // Only element children declared directly under a schema inside types are registered, so
        // any other declaration is reported as not existing.
        Element element = wsdl.getElement(name);
        
        if (element == null) {
            throw new GeneratorException("Element with name " + name + " (in operation " + getName() + ") does not exist");
        }
        
        return element;
        
    }

    private void checkAttributes() throws GeneratorException {
    }

}

package com.valmeren.tools.tiger.frontend.xsd;

import com.valmeren.tools.tiger.Backend;
import com.valmeren.tools.tiger.GeneratorException;
import com.valmeren.tools.tiger.Symbol;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses one named top-level complexType and emits accessor methods for each member element
 * through an IComplexType output.
 */
public class ComplexTypeParser {
	private Element definition;
	private IComplexType output;
	private Vector symbolTable = new Vector();
	private Backend backend;
	private XSDFrontend schema;
	
	/**
	 *  Create a parser that can parse one complex type definition
	 * 
	 *  @param definition complextype definition
	 *  @param schema the owning frontend
	 */
	public ComplexTypeParser(Element definition, XSDFrontend schema) {
		this.definition = definition;
		this.schema = schema;
		this.backend = schema.getBackend();
	}
	
	/**
	 *  Get the complex type name (used for the registry)
	 *  
	 *  @return complex type name
	 */
	public String getName() {
		return definition.getAttribute("name");
	}
	
	/**
	 *  Get the target namespace of the nearest enclosing element that defines one
	 *  
	 *  @return the target namespace, or an empty string
	 */
	public String getTargetNamespace() {
	    Node parent = definition.getParentNode();
	    
	    while (parent instanceof Element) {
	    	Element parentElement = (Element) parent;
	        String namespace = parentElement.getAttribute("targetNamespace");
	        if (namespace.length() > 0) {
	            return namespace;
	        }
	        parent = parent.getParentNode();
	    }
	    
	    return "";
	}
	
	/**
	 *  Parse the complex type definition and produce stubs
	 */
	public void parse() throws GeneratorException {
	    checkAttributes();

        // no use to continue with illegal names
        if (getName().equals("")) {
			throw new GeneratorException("Missing 'name=' attribute in <complexType>");
		}
		
        // no use to continue with illegal names
        if (backend.isReservedWord(getName())) {
			throw new GeneratorException("<" + getName() + "> is a reserved word; please specify another name=\"....\"");
		}
		
		try {
			output = backend.createComplexTypeOutput(this);
			output.initialize();
			
			generateMemberElements();
			// The registry and instance initializer need the full symbol table, so they run only
			// after every member element has been processed.
			output.initializeRegistryMethod(symbolTable);
			output.instanceInitializer(symbolTable);

			output.finish();
		} catch(Exception e) {
			// If createComplexTypeOutput threw, output may still be null, so finish is called
			// only when an output exists.
			if (output != null) {
				output.finish();
			}
			throw new GeneratorException(e.toString());
		}
	}
	
	/**
	 *  Generate method definitions for the elements in a complex type
	 */
	private void generateMemberElements() throws GeneratorException {
		Node child = definition.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {
				Element element = (Element) child;
				// Only all, sequence and annotation are accepted; attributes, choice or
				// complexContent abort the type.
				if (element.getLocalName().equals("all")) {
					all(element);
				} else
					if (element.getLocalName().equals("sequence")) {
						sequence(element);
				    } else  
						if (element.getLocalName().equals("annotation")) {  
						// annotations are ignored
				    } else
				    {
				        throw new GeneratorException("Encountered unknown element <" + element.getLocalName() + "> in complex type " + getName());
				    }
				}
				child = child.getNextSibling();
			}
	}
	

	/**
	 *  Generate code for xsd:sequence
	 */
	private void sequence(Element sequence) throws GeneratorException {

		// a sequence is handled like all
		all(sequence);
	}
    
	/**
	 *  Generate code for xsd:all
	 */
	private void all(Element definition) throws GeneratorException {
	    Node child = definition.getFirstChild();
	    while (child != null) {
	        if ((child instanceof Element)) {
	            Element element = (Element) child;
	            // Any child other than element, such as a nested choice or any, aborts the type.
	            if (element.getLocalName().equals("element")) {
	                memberElement(element);
	            } else
				    {
				        throw new GeneratorException("Encountered unknown element <" + element.getLocalName() + "> in complex type " + getName());
				    }
	        }
	        child = child.getNextSibling();
	    }
	}
	
	/**
	 *  Generate code for one element
	 *  
	 *  @param element element definition
	 */
	private void memberElement(Element element) throws GeneratorException {
		Symbol symbol = new Symbol(element);
		// Every member is recorded, including read-only ones, so the registry and initializer
		// cover all of them.
		symbolTable.addElement(symbol);
		if (!symbol.isVector()) {
			output.getMethod(symbol);
			// Read-only members get only a getter.
			if (!symbol.isReadOnly()) {
				output.setMethod(symbol);
			}
		} else {
			// vector of items
			output.sizeMethod(symbol);
			output.elementAtMethod(symbol);
			// Read-only vectors keep only the size and elementAt accessors; all mutators are
			// skipped.
			if (!symbol.isReadOnly()) {
				output.addElementMethod(symbol);
				output.setElementAtMethod(symbol);
				output.insertElementAtMethod(symbol);
				output.removeAllElementsMethod(symbol);
				output.removeElementAtMethod(symbol);
				output.removeElementMethod(symbol);
			}
		}
	}

    private void checkAttributes() throws GeneratorException {
    }

}

/*
 * Models an XML Schema type read from a WSDL document and turns it back into text, either as a
 * schema definition or as an empty sample instance. populate reads the node's attributes first and
 * then walks its children, so the complex flag, name and namespace are set before nested elements
 * are collected into vSubElements. Each nested element is created through WSDLUtil.getInstance and
 * populates itself, while sequence, choice and all only switch the order indicator before their
 * children are walked. getDefinition and the getEmptyInstance and getDocEmptyInstance variants
 * read the collected sub-elements, so they give an empty body until populate has run.
 */
package com.valmeren.applicationconnector.uddi.wsdl.types;

import com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLException;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLExtractor;
import com.valmeren.applicationconnector.uddi.wsdl.WSDLUtil;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

public class XMLType implements XMLTypeInterface {

	/**
	 * Only bIsType starts true, and nothing in this class changes these three flags, so isElement,
	 * isType and isMessage report these defaults unless a subclass sets them.
	 */
	protected boolean bIsElement = false;
	protected boolean bIsType = true;
	protected boolean bIsMessage = false;
	/**
	 * Set by populateFromAttributes when the node's qualified tag is XML Schema complexType;
	 * getDefinition writes nothing while it is false.
	 */
	protected boolean bIsComplex = false;

	protected String stName = null;
	protected String stTypeVariable = null;
	private String stDefinition = null;
	/**
	 * Compositor that getDefinition writes around the sub-elements; it stays sequence unless a
	 * choice or all child is met while the node's children are walked.
	 */
	protected String stOrderIndicator = "sequence";
	protected String stRef = null;

	protected Vector vSubElements = null; // of type XMLTypeInterface
	protected Vector vAttributes = null; // of type XMLAttribute

	protected Namespace oNamespace = null; // Here is the namespace that resides
											// the declaration of this type
	private WSDLExtractor oWSDLExtractor; // Reference to the wsdl extracor

	/** Constructor */
	public XMLType() {

	}

	public XMLType(WSDLExtractor oWSDLExtractor) {
		this.oWSDLExtractor = oWSDLExtractor;
	}

	/**
	 * Always uses the complexType form, whether or not bIsComplex is set.
	 */
	public String getTypePrefixedName() {
		return "http://www.w3.org/2001/XMLSchema:complexType:" + stName;
	}

	public boolean isElement() {
		return bIsElement;
	}

	public boolean isType() {
		return bIsType;
	}

	public boolean isMessage() {
		return bIsMessage;
	}

	public Namespace getNamespace() {
		return oNamespace;
	}

	/**
	 * Keeps what WSDLUtil.getSufix returns for the given name, and falls back to the name as given
	 * when that call returns null.
	 */
	public void setName(String stName) {
		this.stName = WSDLUtil.getSufix(stName);
		if (null == this.stName) // plain name
			this.stName = stName;
	}

	public void setNamespace(Namespace oNamespace) {
		this.oNamespace = oNamespace;
	}

	public void setRef(String stRef) {
		this.stRef = stRef;
	}

	
	/**
	 * Appends each sub-element's own getDefinition inside the order indicator, then each
	 * attribute's definition after the indicator closes; a type that is not complex yields an
	 * empty string.
	 */
	public String getDefinition() {
		// Recursive method
		String stDef = "";
		if (bIsComplex) {
			stDef += "<complexType ";
			stDef += "name=\"" + stName + "\"" + ">\n";
			stDef += "<" + stOrderIndicator + ">\n";

			int iCount = 0;
			if (null != vSubElements) {
				iCount = vSubElements.size();
				for (int i = 0; i < iCount; i++) {
					stDef += ((XMLTypeInterface) vSubElements.elementAt(i)).getDefinition();
				}
			}
			stDef += "</" + stOrderIndicator + ">\n";

			if (null != vAttributes) {
				iCount = vAttributes.size();
				for (int i = 0; i < iCount; i++) {
					stDef += ((XMLTypeInterface) vAttributes.elementAt(i)).getDefinition();
				}
			}
			stDef += "</complexType>\n";

		}

		return stDef;
	}

	public Object getType() {
		return this;
	}

	public String getName() {
		return stName;
	}

	
	public void populate(Node oNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace,
			String stDefaultNamespace) {

	}

	/**
	 * Order matters: attributes come first so that name, namespace and complex flag are known,
	 * then the children are walked, and last the node is serialized into stDefinition.
	 */
	public void populate(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace,
			String stDefaultNamespace) throws WSDLException {
		populateFromAttributes(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
		populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);
		stDefinition = com.valmeren.xml.nom.Node.writeToString(iNode, true);
	}

	private void populateFromAttributes(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace,
			String stDefaultNamespace) throws WSDLException {
		// A non-positive handle means there is no node, so nothing is read.
		if (iNode <= 0)
			return;

		// The namespace is looked up by the target namespace rather than by the node, so every
		// type populated with the same target namespace gets the same Namespace object from
		// htNamespaces.
		oNamespace = (Namespace) htNamespaces.get(stTargetNamespace);

		String stQTagName = WSDLUtil.getNamespaceQualifiedTag(com.valmeren.xml.nom.Node.getName(iNode), stDefaultNamespace,
				htPrefix);

		if ("http://www.w3.org/2001/XMLSchema:complexType".equals(stQTagName)) {
			bIsComplex = true;
		}

		
		// Replaces any earlier setName value with the raw name attribute, without passing it
		// through WSDLUtil.getSufix.
		stName = com.valmeren.xml.nom.Node.getAttribute(iNode, "name");

	}

	/**
	 * Walks the siblings starting at the first child of iNode and recurses into each child except
	 * element children, which are handed to their own populator.
	 */
	private void populateFromChildren(int iNode, Hashtable htNamespaces, Hashtable htPrefix, String stTargetNamespace,
			String stDefaultNamespace) throws WSDLException {
		// Recursively enter this stuff
		iNode = com.valmeren.xml.nom.Node.getFirstChild(iNode);

		if (iNode <= 0)
			return;

		Object oObject = null;
		boolean bFlag = true;
		do {
			bFlag = true;
			String stTagname = WSDLUtil.getNamespaceQualifiedTag(com.valmeren.xml.nom.Node.getName(iNode),
					stDefaultNamespace, htPrefix);

			// Compositors only record their suffix, for example choice; bFlag stays true, so their
			// children are walked next, and that is where the nested elements are found.
			if ("http://www.w3.org/2001/XMLSchema:sequence".equals(stTagname)) {
				stOrderIndicator = WSDLUtil.getSufix(stTagname);

			} else if ("http://www.w3.org/2001/XMLSchema:choice".equals(stTagname)) {
				stOrderIndicator = WSDLUtil.getSufix(stTagname);
			} else if ("http://www.w3.org/2001/XMLSchema:all".equals(stTagname)) {
				stOrderIndicator = WSDLUtil.getSufix(stTagname);

			} else if ("http://www.w3.org/2001/XMLSchema:element".equals(stTagname)) {
				// WSDLUtil.getInstance picks the object for the element tag; when it returns null
				// the element is not added.
				oObject = WSDLUtil.getInstance(stTagname, oWSDLExtractor);
				if (null != oObject) {
					((PopulatorInterface) oObject).populate(iNode, htNamespaces, htPrefix, stTargetNamespace,
							stDefaultNamespace);
					if (null == vSubElements)
						vSubElements = new java.util.Vector();
					vSubElements.add(oObject);
				}
				bFlag = false; // This should have already populated by XMLElement
			}

			// Any other tag, such as a wrapper between the type and its compositor, is descended
			// into with the same namespace context.
			if (bFlag)
				populateFromChildren(iNode, htNamespaces, htPrefix, stTargetNamespace, stDefaultNamespace);

		} while ((iNode = com.valmeren.xml.nom.Node.getNextSibling(iNode)) > 0);
	}

	
	/**
	 * Writes an opening tag that carries the type name, then each sub-element's empty instance;
	 * each sub-element is cast to XMLElement.
	 */
	public String getEmptyInstance(String stInstanceName, Vector envNamespaces) {
		String stInstance = "<" + stInstanceName;

		if (stName != null) {
			stInstance += " type=\"" + stName + "\"";
		}
		stInstance += ">\n";

		if (null != vSubElements) {
			int iCount = vSubElements.size();
			for (int i = 0; i < iCount; i++) {
				XMLTypeInterface child = (XMLTypeInterface) vSubElements.elementAt(i);
				stInstance += ((XMLElement) child).getEmptyInstance(envNamespaces);
			}
		}

		stInstance += "</" + stInstanceName + ">\n";
		return stInstance;
	}
	
	//works like the one above (getEmptyinstance) but can be used when document it the root element
	public String getDocEmptyInstance(String stInstanceName, Vector envNamespaces) {
		String stInstance = "<" + stInstanceName + ">\n";

		if (null != vSubElements) {
			int iCount = vSubElements.size();
			for (int i = 0; i < iCount; i++) {
				XMLTypeInterface child = (XMLTypeInterface) vSubElements.elementAt(i);
				stInstance += ((XMLElement) child).getDocEmptyInstance(envNamespaces);
			}
		}

		stInstance += "</" + stInstanceName + ">\n";
		return stInstance;
	}


	/**
	 * Occurrence attributes are left out only when both bounds are the string 1; for example,
	 * minOccurs 0 and maxOccurs unbounded give <items type="T" minOccurs="0" maxOccurs="unbounded"
	 * >.
	 */
	public String getEmptyInstance(String stInstanceName, Vector envNamespaces, String minOccurs, String maxOccurs) {
		String stInstance = "<" + stInstanceName;

		if (stName != null) {
			stInstance += " type=\"" + stName + "\"";
		}
		if ("1".equals(minOccurs) && "1".equals(maxOccurs)) {
			stInstance += ">\n";
		} else {
			stInstance += " minOccurs=\"" + minOccurs + "\"" + " maxOccurs=\"" + maxOccurs + "\" " + ">\n";
		}

		if (null != vSubElements) {
			int iCount = vSubElements.size();
			for (int i = 0; i < iCount; i++) {
				XMLTypeInterface child = (XMLTypeInterface) vSubElements.elementAt(i);
				stInstance += ((XMLElement) child).getEmptyInstance(envNamespaces, true);
			}
		}

		stInstance += "</" + stInstanceName + ">\n";
		return stInstance;
	}

	
	/**
	 * Follows the same occurrence rule as the four-argument getEmptyInstance, but writes no type
	 * attribute and renders the children with getDocEmptyInstance.
	 */
	public String getDocEmptyInstance(String stInstanceName, Vector envNamespaces, String minOccurs, String maxOccurs) {
		String stInstance = "<" + stInstanceName;
	//we can ignore the name attribute here since it is the root element
		if ("1".equals(minOccurs) && "1".equals(maxOccurs)) {
			stInstance += ">\n";
		} else {
			stInstance += " minOccurs=\"" + minOccurs + "\"" + " maxOccurs=\"" + maxOccurs + "\" " + ">\n";
		}

		if (null != vSubElements) {
			int iCount = vSubElements.size();
			for (int i = 0; i < iCount; i++) {
				XMLTypeInterface child = (XMLTypeInterface) vSubElements.elementAt(i);
				stInstance += ((XMLElement) child).getDocEmptyInstance(envNamespaces, true);
			}
		}

		stInstance += "</" + stInstanceName + ">\n";
		return stInstance;
	}
	

	
	public boolean IsComplex() {
		return bIsComplex;
	}

}

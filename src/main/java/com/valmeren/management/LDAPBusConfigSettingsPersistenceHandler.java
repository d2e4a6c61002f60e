package com.valmeren.management;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.Processor;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Persistence handler that stores settings in BUS configuration stored as
 * LDAP attribute BUSSoapProcessorConfiguration in an LDAP entry.
 */
public class LDAPBusConfigSettingsPersistenceHandler implements ISettingsPersistenceHandler {
	// LDAP attribute name
	private static final String ATTR_NAME_IMPLEMENTATION = "implementation";
	private static final String ATTR_NAME_HTMLFILE       = "htmlfile";
	private static final String ATTR_NAME_NAME           = "name";
	
	// Element names
	private static final String ELEM_NAME_JAVA_VIRTUAL_MACHINE = "java-virtual-machine";
	private static final String ELEM_NAME_CONFIGURATION = "configuration";
	private static final String ELEM_NAME_COMPONENT     = "component";
	
	//Initialize the element names to retain, i.e. should not be removed when writing back to legacy format
	private static final Set    s_elementNamesToRetain = new HashSet();
	static {
		s_elementNamesToRetain.add(ELEM_NAME_JAVA_VIRTUAL_MACHINE);
		s_elementNamesToRetain.add(ELEM_NAME_CONFIGURATION);
		s_elementNamesToRetain.add(ELEM_NAME_COMPONENT);
	}
	
	//Initialize the attributes to retain, i.e. should not be removed when writing back to legacy format
	private static final Set s_attributeNamesToRetain = new HashSet();
	static {
		s_attributeNamesToRetain.add(ATTR_NAME_IMPLEMENTATION);
		s_attributeNamesToRetain.add(ATTR_NAME_HTMLFILE);
		s_attributeNamesToRetain.add(ATTR_NAME_NAME);
	}
	
	private static final String BUSCONFIGATTRNAME = "bussoapprocessorconfiguration";
	
	private final LDAPDirectory m_directory; //Needed for saving
	private LDAPEntry m_entry; //Needed for saving
	
	private final int m_processorConfigurationNode;
	private final Map /* <IManagedComponent,XMLPath> */ m_pathPerManagedComponent = new IdentityHashMap();
	
	public LDAPBusConfigSettingsPersistenceHandler(LDAPEntry entry, LDAPDirectory directory, int processorConfigurationNode) {
		m_entry     = entry;
		m_directory = directory;
		m_processorConfigurationNode = processorConfigurationNode;
	}
	
	/** Does not need to do anything. */
	public void setManagedComponent(IManagedComponent mc){}
	
	/**
	 * The settings node is resolved or created, updated, stripped of leftovers, then the whole XML
	 * is written back to LDAP.
	 */
	public synchronized void save(ISettingsCollection settingsCollection) throws SettingsPersistenceException {
		//Get path in XML
		IManagedComponent component = settingsCollection.getManagedComponent();
		Object componentImpl = component.getComponentImpl();
		int settingsNode;
		if(componentImpl instanceof Processor) {
			// A Processor's settings live on the root configuration node itself, so no path lookup
			// is needed.
			settingsNode = m_processorConfigurationNode; //Use the root node
		}
		else {
			settingsNode = Find.firstMatch(m_processorConfigurationNode, buildXMLPath(component));
			if(settingsNode == 0) {
				// The node is created on the first save of a component whose settings were never
				// stored.
				settingsNode = createSettingsNode(component);
			}
		}
		
		//Update the settings, and remove elements and attributes that MUST be removed if any
		updateBusConfigXML(settingsCollection, settingsNode); //Update any settings in the BUS configuration
		// Cleanup runs after update, so elements just written for current settings are kept and
		// stale ones are dropped.
		removeLegacyFromBusConfigXML(settingsCollection, settingsNode);  //Remove any left-over elements AND attributes from legacy mode
		
		// Update LDAP entry (last updated)
		LDAPAttributeSet newAttributes = (LDAPAttributeSet)m_entry.getAttributeSet().clone();
		// The configuration attribute is replaced on a copied attribute set so m_entry stays
		// unchanged if the modify fails.
		LDAPAttribute busconfigAttribute = newAttributes.getAttribute(BUSCONFIGATTRNAME);
		newAttributes.remove(busconfigAttribute);
		busconfigAttribute = new LDAPAttribute(BUSCONFIGATTRNAME, Node.writeToString(m_processorConfigurationNode,false));
		newAttributes.add(busconfigAttribute);
		LDAPEntry newEntry = new LDAPEntry(m_entry.getDN(), newAttributes);
		
		try {
			m_directory.modify(newEntry);
			// The cached entry is swapped only after a successful modify, keeping it in step with
			// the directory.
			m_entry = newEntry; //Update our versioned LDAP entry
		} catch (DirectoryException ex) {
			ManagedComponent.getLogger().error("Exception while saving settings in LDAP", ex);
			throw new SettingsPersistenceException(ex);
		}
	}
	
	/**
	 * This method will remove any elements and attributes that are no 
	 * longer needed and which should not be written back to the BUS configuration XML.
	 * For example, this could be either settings values that should now be persisted under different name
	 * (e.g. xx_huuNameCount --> xx_huuNameMaxCount, though this can be solved if the legacy property names
	 * was explicitly set when defining the settings)
	 * or simply just settings that has been removed from the component's settings collection.
	 * @param settingsNode Node containing configuration elements and attributes
	 */
	private void removeLegacyFromBusConfigXML(ISettingsCollection settingsCollection, int settingsNode){
		
		//Remove all element legacy elements
		Set validElemNames = new HashSet(s_elementNamesToRetain);
		for(Iterator itr = settingsCollection.iterator(); itr.hasNext();) {
			ISettingDefinition settingDefinition = (ISettingDefinition)itr.next();
			validElemNames.add(settingDefinition.getName());
		}
		
		//Get the first child element
		int childNode = Node.getFirstElement(settingsNode);
		int nextChildNode;
		//Iterate all the children nodes and remove all the invalid elements
		while(childNode != 0) {
			// The next sibling is taken before a possible delete so the walk can continue past a
			// removed child.
			nextChildNode = Node.getNextSibling(childNode);  //Peek next before it potentially is deleted
			String elemName = Node.getName(childNode);
			// Only children named after a current setting or in the retained element set survive.
			if(!validElemNames.contains(elemName)) Node.delete(childNode); 
			childNode = nextChildNode;
		}
		
		// Update elements and attributes arrays
		int attrCount = Node.getNumAttributes(settingsNode);
		Set namesToRemove = null;
		
		//Update attributes
		for(int i = 1; i <= attrCount; i++){
			String attrName = Node.getAttributeName(settingsNode, i);
			if(!s_attributeNamesToRetain.contains(attrName)) {
				// Names are gathered first and removed afterwards, since removing by index while
				// iterating would shift the remaining attributes.
				if(namesToRemove == null) namesToRemove = new HashSet();
				namesToRemove.add(attrName);
			}
		}
		if(namesToRemove != null) { //This is seldomly necessary to do
			for(Iterator itr = namesToRemove.iterator(); itr.hasNext();) {
				String nameToRemove = (String)itr.next();
				Node.removeAttribute(settingsNode, nameToRemove);
			}
		}
	}
	
	private int createSettingsNode(IManagedComponent component) {
		// Application connectors get no node created, so a missing connector configuration fails
		// here.
		if(component.getComponentImpl() instanceof ApplicationConnector) {
			throw new IllegalStateException("Application connector has no configuration: " + buildXMLPath(component));
		}
		int parentSettingsNode = Find.firstMatch(m_processorConfigurationNode, buildXMLPath(component.getParent()));
		if(parentSettingsNode == 0) {
			// Missing ancestors are created recursively, top down, before the child element is
			// added.
			parentSettingsNode = createSettingsNode(component.getParent());
		}
		int settingsNode = Node.createElement(ELEM_NAME_COMPONENT, parentSettingsNode);
		Node.setAttribute(settingsNode, ATTR_NAME_NAME, component.getName());
		return settingsNode;
	}
	
	/** Only updates the settings values in the settings node */
	private void updateBusConfigXML(ISettingsCollection settingsCollection, int settingsNode) {
		for (Iterator itr = settingsCollection.iterator(); itr.hasNext();) {
			ISettingDefinition settingDef = (ISettingDefinition) itr.next();
			
			Object value = settingDef.getValue();
			if(value != null) {
				// Null values are skipped, so an element that already exists keeps its old text.
				Node.setDataElement(settingsNode, settingDef.getName(), value.toString());
			}
		}
	}
	
	public void load() {} //Not implemented
	
	public Object getSettingValue(ISettingDefinition settingDefinition) {
		String val = Find.firstDataWithDefault(m_processorConfigurationNode, buildXMLPath(settingDefinition), null);
		// A missing element gives null, which getTypedValueFromString is left to map to a value.
		return settingDefinition.getTypedValueFromString(val, null);
	}
	
	/** Returns an XML path for a setting in an adapter or pipeline */
	private String buildXMLPath(ISettingDefinition settingDefinition) {
		// For a component path P and setting "port" this gives P + "<port>".
		return buildXMLPath(settingDefinition.getSettingsCollection().getManagedComponent()) + "<" + settingDefinition.getName() + ">";
	}
	
	private synchronized String  buildXMLPath(IManagedComponent managedComponent) {
		String path = (String)m_pathPerManagedComponent.get(managedComponent);
		
		if(path == null) {
			//We've reached the root component or some sub component
			Object componentImpl = managedComponent.getComponentImpl();
			//First check for Processor (for whom we always have a settings node)
			if(componentImpl instanceof Processor) {
				// The Processor path is not cached; every other path is cached per component
				// instance.
				path = "<configurations>";
			}
			else {
				IManagedComponent parentComponent = managedComponent.getParent();
				path = buildXMLPath(parentComponent);
				if(componentImpl instanceof ApplicationConnector) {
					// Connectors are matched by implementation class name, other components by
					// their name attribute.
					path += "<" + ELEM_NAME_CONFIGURATION + " " + ATTR_NAME_IMPLEMENTATION + "=\"" + componentImpl.getClass().getName() + "\">";
				}
				else {
					path += "<" + ELEM_NAME_COMPONENT + " " + ATTR_NAME_NAME + "=\"" + managedComponent.getName() + "\">";
				}
				m_pathPerManagedComponent.put(managedComponent, path);
			}
		}
		return path;
	}
}

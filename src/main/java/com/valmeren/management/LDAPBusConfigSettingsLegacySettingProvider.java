package com.valmeren.management;

import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Provides legacy values from <tt>BUSSoapProcessorConfiguration</tt>
 */
public class LDAPBusConfigSettingsLegacySettingProvider implements ILegacySettingProvider {
    /** The node of the settings */
    private final int m_settingsNode;
    /** The prefix used for lookups */
    public static final String PREFIX = "SPConf:";
    
    /**
     * Constructs a legacy stettings provider with a specified
     * XML node containing the configuration.
     * 
     * @param settingsNode The XML node
     * @exception IllegalArgumentException if 0 is passed in.
     */
    public LDAPBusConfigSettingsLegacySettingProvider(int settingsNode) {
        if(settingsNode == 0) {
            throw new IllegalArgumentException("settingsNode cannot be 0");
        }
        m_settingsNode = settingsNode;
    }
	
	/**
	 * A path with '@' reads an attribute, one with '?' returns the matched subtree as XML, and
	 * anything else reads element text.
	 */
	public String getPropertyValue(String propPath) {
		String val;
		// The last '@' splits the path, so "a@b@c" looks up element "a@b" and reads attribute "c".
		int atIdx = propPath.lastIndexOf('@');
		if(atIdx != -1) {  //Something like aaa/bbb/ccc@att
			String elPath = propPath.substring(0, atIdx);
			String attrName = propPath.substring(atIdx+1);
			// A missing element yields null, as the interface contract requires.
			int node = Find.firstMatch(m_settingsNode, elPath);
			if(node != 0) {
				val = Node.getAttribute(node, attrName);
			}
			else {
				val = null;
			}
		}
		else {
			atIdx = propPath.lastIndexOf('?');  //Just a hack to return XML
			if(atIdx != -1) {
				String elPath = propPath.substring(0, atIdx);
				// A missing element yields null here as well.
				int node = Find.firstMatch(m_settingsNode, elPath);
				val = (node != 0) ? Node.writeToString(node, true) : null;
			}
			else {
				val = Find.firstDataWithDefault(m_settingsNode, propPath, null);
			}
		}
		return val;
	}
}

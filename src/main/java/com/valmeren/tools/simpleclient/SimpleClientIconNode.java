package com.valmeren.tools.simpleclient;

import com.valmeren.tools.admin.cmc.security.CheckNode;

/**
 * A node of the simple client's tree with the name of its icon in the tree's "JTree.icons"
 * client property.
 */
public class SimpleClientIconNode extends CheckNode {

	/**
	 * Adds nothing to CheckNode; only its type differs.
	 */
	public SimpleClientIconNode(Object userObject) {
		super(userObject);
	}
}

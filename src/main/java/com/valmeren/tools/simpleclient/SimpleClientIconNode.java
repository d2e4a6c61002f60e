package com.valmeren.tools.simpleclient;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the simple client's tree with the name of its icon in the tree's "JTree.icons"
 * client property.
 */
public class SimpleClientIconNode extends DefaultMutableTreeNode {

	private String iconName;

	public SimpleClientIconNode(Object userObject) {
		super(userObject);
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getIconName() {
		return iconName;
	}
}

package com.valmeren.tools.admin.cmc.security;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the security trees. Besides its label it carries the name of its icon; the trees
 * look that name up in their "JTree.icons" client property.
 */
public class CheckNode extends DefaultMutableTreeNode {

	/**
	 * Key into the tree's "JTree.icons" table; null keeps the renderer's default icon.
	 */
	private String iconName;

	public CheckNode(Object userObject) {
		super(userObject);
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getIconName() {
		return iconName;
	}
}

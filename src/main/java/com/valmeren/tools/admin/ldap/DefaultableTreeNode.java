/*
 * Tree node that wraps an LDAPNode, never reports itself as a leaf, and keeps an isLoaded flag
 * that starts false until callers set it.
 */
package com.valmeren.tools.admin.ldap;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Defaultable tree node (used for LDAP structure).
 */
class DefaultableTreeNode extends DefaultMutableTreeNode
{
	boolean isLoaded;

	DefaultableTreeNode(LDAPNode userObject) {
		super(userObject);
		isLoaded = false;
	}

	public boolean isLeaf()
	{
		return false;
	}

	public void setIsLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	public boolean getIsLoaded() {
		return isLoaded;
	}
}

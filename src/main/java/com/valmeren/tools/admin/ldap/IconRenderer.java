/*
 * Draws each LDAP tree node with the default look, then swaps in the icon of the LDAPNode that the
 * tree node wraps.
 */
package com.valmeren.tools.admin.ldap;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws each node of the LDAP tree with the icon of its LDAPNode.
 */
public class IconRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// Nodes that are not DefaultMutableTreeNodes, hold another kind of user object, or have no
		// icon keep the default icon.
		if (value instanceof DefaultMutableTreeNode) {
			Object node = ((DefaultMutableTreeNode) value).getUserObject();
			if (node instanceof LDAPNode && ((LDAPNode) node).getIcon() != null) {
				setIcon(((LDAPNode) node).getIcon());
			}
		}
		return this;
	}
}

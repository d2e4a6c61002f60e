package com.valmeren.tools.admin.cmc.security;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws a tree node with the icon its CheckNode names, taken from the tree's "JTree.icons"
 * client property; nodes without one keep the default icons.
 */
public class SimpleTreeCellRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// Super sets the text, colors and default icon first; a named icon only replaces that
		// icon.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		Object icons = tree.getClientProperty("JTree.icons");
		if (value instanceof CheckNode && icons instanceof Hashtable) {
			String name = ((CheckNode) value).getIconName();
			// A missing name, or a name absent from the table, keeps the default icon.
			Icon icon = name == null ? null : (Icon) ((Hashtable) icons).get(name);
			if (icon != null) {
				setIcon(icon);
			}
		}
		return this;
	}
}

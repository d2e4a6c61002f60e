package com.valmeren.tools.simpleclient;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws each SimpleClientIconNode with the icon it names in the tree's "JTree.icons" property.
 */
public class SimpleClientIconNodeRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		Object icons = tree.getClientProperty("JTree.icons");
		if (value instanceof SimpleClientIconNode && icons instanceof Hashtable) {
			String name = ((SimpleClientIconNode) value).getIconName();
			Icon icon = name == null ? null : (Icon) ((Hashtable) icons).get(name);
			if (icon != null) {
				setIcon(icon);
			}
		}
		return this;
	}
}

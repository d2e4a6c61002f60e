package com.valmeren.tools.simpleclient;

import com.valmeren.tools.admin.cmc.security.SimpleTreeCellRenderer;

/**
 * Draws each SimpleClientIconNode with the icon it names in the tree's "JTree.icons" property.
 */
public class SimpleClientIconNodeRenderer extends SimpleTreeCellRenderer {
}

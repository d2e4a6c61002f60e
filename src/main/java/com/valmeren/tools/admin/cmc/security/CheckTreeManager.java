package com.valmeren.tools.admin.cmc.security;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Gives a tree a check box in front of each node. A click on the box checks or unchecks the node
 * with everything below it; the checked paths are kept in a CheckTreeSelectionModel.
 */
public class CheckTreeManager extends MouseAdapter {

	private final JTree tree;
	private final CheckTreeSelectionModel selectionModel;
	/**
	 * Clicks within this many pixels of the row start hit the check box; clicks further right are
	 * left to the tree.
	 */
	private final int boxWidth = new JCheckBox().getPreferredSize().width;

	public CheckTreeManager(JTree tree) {
		this.tree = tree;
		this.selectionModel = new CheckTreeSelectionModel(tree.getModel());
		tree.setCellRenderer(new CheckRenderer());
		tree.addMouseListener(this);
	}

	public CheckTreeSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public void mouseClicked(MouseEvent e) {
		int row = tree.getRowForLocation(e.getX(), e.getY());
		if (row < 0) {
			return;
		}
		TreePath path = tree.getPathForRow(row);
		if (e.getX() > tree.getRowBounds(row).x + boxWidth) {
			return;
		}
		// A node checked through an ancestor counts as checked, so the click unchecks it.
		if (selectionModel.isPathSelected(path, true)) {
			selectionModel.removeSelectionPath(path);
		} else {
			selectionModel.addSelectionPath(path);
		}
		// Repaints so the boxes of ancestors and descendants show the change.
		tree.treeDidChange();
	}

	/** A check box followed by the node as the SimpleTreeCellRenderer draws it. */
	private class CheckRenderer extends JPanel implements TreeCellRenderer {
		private final JCheckBox box = new JCheckBox();
		private final SimpleTreeCellRenderer label = new SimpleTreeCellRenderer();

		CheckRenderer() {
			super(new BorderLayout());
			setOpaque(false);
			box.setOpaque(false);
			add(box, BorderLayout.WEST);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// Passing selected as false keeps tree selection from showing; the check box alone
			// shows the state.
			Component c = label.getTreeCellRendererComponent(tree, value, false, expanded, leaf, row, hasFocus);
			// The label is added again on each call; BorderLayout keeps one component per region.
			add(c, BorderLayout.CENTER);
			TreePath path = tree.getPathForRow(row);
			if (path != null) {
				boolean partial = selectionModel.isPartiallySelected(path);
				box.setSelected(partial || selectionModel.isPathSelected(path, true));
				// A partially checked node shows a checked but disabled box.
				box.setEnabled(!partial);
			}
			return this;
		}
	}
}

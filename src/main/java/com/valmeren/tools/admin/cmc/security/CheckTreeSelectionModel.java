package com.valmeren.tools.admin.cmc.security;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Selection model of a tree with check boxes. A checked path stands for itself and everything
 * below it: checking a path drops its checked descendants, and when all children of a node are
 * checked the node itself is checked in their place.
 */
public class CheckTreeSelectionModel extends DefaultTreeSelectionModel {

	private final TreeModel model;

	public CheckTreeSelectionModel(TreeModel model) {
		this.model = model;
		// Discontiguous selection lets separate subtrees be checked together.
		setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
	}

	/** Whether the path or one of its ancestors is checked. */
	public boolean isPathSelected(TreePath path, boolean dig) {
		while (path != null && !super.isPathSelected(path)) {
			path = path.getParentPath();
		}
		return path != null;
	}

	/** Whether the path is not checked itself but some path below it is. */
	public boolean isPartiallySelected(TreePath path) {
		if (path == null || isPathSelected(path, true)) {
			return false;
		}
		TreePath[] selected = getSelectionPaths();
		if (selected == null) {
			return false;
		}
		for (int i = 0; i < selected.length; i++) {
			if (path.isDescendant(selected[i])) {
				return true;
			}
		}
		return false;
	}

	public void addSelectionPaths(TreePath[] paths) {
		for (int i = 0; i < paths.length; i++) {
			TreePath path = paths[i];
			TreePath[] selected = getSelectionPaths();
			if (selected != null) {
				List below = new ArrayList();
				for (int j = 0; j < selected.length; j++) {
					// Checked descendants are dropped, since the path now covers them.
					if (path.isDescendant(selected[j])) {
						below.add(selected[j]);
					}
				}
				if (!below.isEmpty()) {
					super.removeSelectionPaths((TreePath[]) below.toArray(new TreePath[below.size()]));
				}
			}
			// climb while every sibling is checked: the parent then stands for all of them
			while (path.getParentPath() != null && siblingsSelected(path)) {
				TreePath parent = path.getParentPath();
				Object node = parent.getLastPathComponent();
				List children = new ArrayList();
				for (int k = 0; k < model.getChildCount(node); k++) {
					Object child = model.getChild(node, k);
					// Children are matched by identity.
					if (child != path.getLastPathComponent()) {
						children.add(parent.pathByAddingChild(child));
					}
				}
				if (!children.isEmpty()) {
					// The siblings are replaced by their parent.
					super.removeSelectionPaths((TreePath[]) children.toArray(new TreePath[children.size()]));
				}
				path = parent;
			}
			// Adding a path that is already checked changes nothing.
			if (!super.isPathSelected(path)) {
				super.addSelectionPaths(new TreePath[] { path });
			}
		}
	}

	public void removeSelectionPaths(TreePath[] paths) {
		for (int i = 0; i < paths.length; i++) {
			TreePath path = paths[i];
			// A path checked itself has no checked descendants, so removing it leaves its subtree
			// unchecked.
			if (super.isPathSelected(path)) {
				super.removeSelectionPaths(new TreePath[] { path });
			} else if (isPathSelected(path, true)) {
				uncheckBelowAncestor(path);
			}
		}
	}

	private boolean siblingsSelected(TreePath path) {
		TreePath parent = path.getParentPath();
		Object node = parent.getLastPathComponent();
		for (int k = 0; k < model.getChildCount(node); k++) {
			Object child = model.getChild(node, k);
			// Only direct checks count here, not checks through an ancestor.
			if (child != path.getLastPathComponent() && !super.isPathSelected(parent.pathByAddingChild(child))) {
				return false;
			}
		}
		return true;
	}

	/** The path is checked through an ancestor: check all its relatives instead of the ancestor. */
	private void uncheckBelowAncestor(TreePath path) {
		TreePath parent = path.getParentPath();
		if (parent == null) {
			return;
		}
		// Recursion climbs to the checked ancestor and, on the way back down, checks the siblings
		// at each level. If A is checked and A/B/C is unchecked, A is replaced by its children
		// other than B, then B by its children other than C.
		if (!super.isPathSelected(parent)) {
			uncheckBelowAncestor(parent);
		} else {
			super.removeSelectionPaths(new TreePath[] { parent });
		}
		Object node = parent.getLastPathComponent();
		for (int k = 0; k < model.getChildCount(node); k++) {
			Object child = model.getChild(node, k);
			if (child != path.getLastPathComponent()) {
				super.addSelectionPaths(new TreePath[] { parent.pathByAddingChild(child) });
			}
		}
	}
}

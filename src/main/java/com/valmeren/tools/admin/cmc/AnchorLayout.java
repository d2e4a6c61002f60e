/*
 * Places each child of a container by its registered AnchorConstraint, working out each axis
 * separately. addLayoutComponent stores the constraint for each component. layoutContainer reads
 * it back on every pass and turns the two edges of each axis into a start and end through span.
 * Children without a constraint get their preferred size at the top-left corner inside the insets.
 */
package com.valmeren.tools.admin.cmc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays out each component by the AnchorConstraint it was added with.
 */
public class AnchorLayout implements LayoutManager2 {

	private final Map constraints = new HashMap();

	public void addLayoutComponent(Component comp, Object constraint) {
		// A constraint of any other type is not stored.
		if (constraint instanceof AnchorConstraint) {
			constraints.put(comp, constraint);
		}
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right;
		int height = parent.getHeight() - in.top - in.bottom;
		Component[] comps = parent.getComponents();
		for (int i = 0; i < comps.length; i++) {
			AnchorConstraint c = (AnchorConstraint) constraints.get(comps[i]);
			Dimension pref = comps[i].getPreferredSize();
			if (c == null) {
				comps[i].setBounds(in.left, in.top, pref.width, pref.height);
				continue;
			}
			int[] x = span(c.left, c.leftType, c.right, c.rightType, width, pref.width);
			int[] y = span(c.top, c.topType, c.bottom, c.bottomType, height, pref.height);
			// Extents are clamped at zero, so edges that cross give an empty component rather than
			// a negative size.
			comps[i].setBounds(in.left + x[0], in.top + y[0], Math.max(0, x[1] - x[0]), Math.max(0, y[1] - y[0]));
		}
	}

	/** Start and end of a component along one axis of the given size. */
	private static int[] span(int start, int startType, int end, int endType, int size, int pref) {
		// Example for size 400: a REL start of 250 gives 100 and an ABS end of 20 gives 400 - 20 =
		// 380, so the span runs from 100 to 380.
		int from = startType == AnchorConstraint.ANCHOR_REL ? start * size / 1000 : start;
		int to = endType == AnchorConstraint.ANCHOR_REL ? end * size / 1000 : size - end;
		if (startType == AnchorConstraint.ANCHOR_NONE && endType == AnchorConstraint.ANCHOR_NONE) {
			from = 0;
			to = pref;
		} else if (startType == AnchorConstraint.ANCHOR_NONE) {
			// With the start left open, the component reaches back from the end edge by its
			// preferred size. For example, a REL end of 500 at size 400 gives 200, and a preferred
			// size of 60 gives a start of 140.
			from = to - pref;
		} else if (endType == AnchorConstraint.ANCHOR_NONE) {
			to = from + pref;
		}
		return new int[] { from, to };
	}

	/**
	 * Constraints play no part here: the result is the largest preferred width and height among
	 * the children, plus the insets.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		Dimension d = new Dimension(0, 0);
		Component[] comps = parent.getComponents();
		for (int i = 0; i < comps.length; i++) {
			Dimension p = comps[i].getPreferredSize();
			d.width = Math.max(d.width, p.width);
			d.height = Math.max(d.height, p.height);
		}
		d.width += in.left + in.right;
		d.height += in.top + in.bottom;
		return d;
	}

	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(0, 0);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}

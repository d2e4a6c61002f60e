package com.valmeren.tools;

import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;

/**
 * The <code>CustomScrollBar</code> can accept a UI delegate and set the
 * orientation of the scrollbar.
 */
public class CustomScrollBar extends JScrollBar {

	/**
	 * Sets the Scroll bar UI delegate
	 * 
	 * @param newUI
	 *            the new ScrollBar UI delegate
	 */
	public void setScrollBarUI(final ComponentUI newUI) {
		// JComponent.setUI is protected, so this public wrapper is the only way for other classes
		// to give this scrollbar its own UI delegate.
		super.setUI(newUI);
	} // end setScrollBarUI

	/**
	 * Sets the scrollbar's orientation.
	 * 
	 * @param scrollbarOrientation
	 *            an integer specifying <code>VERTICAL</code> or
	 *            <code>HORIZONTAL</code> orientation
	 */
	public void setOrientation(final int scrollbarOrientation) {
		// Only passes through to JScrollBar; the value must be VERTICAL or HORIZONTAL.
		super.setOrientation(scrollbarOrientation);
	} // end setOrientation
} // end class CustomScrollBar

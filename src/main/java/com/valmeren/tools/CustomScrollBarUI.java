package com.valmeren.tools;

import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * The UI delegate that the tools give their <code>CustomScrollBar</code>s.
 */
public class CustomScrollBarUI extends BasicScrollBarUI {
} // end class CustomScrollBarUI

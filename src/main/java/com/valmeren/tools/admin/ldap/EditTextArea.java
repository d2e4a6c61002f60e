package com.valmeren.tools.admin.ldap;

/**
 * Text area that lets Tab and Shift+Tab move focus out of the area instead of inserting
 * characters.
 */
class EditTextArea extends javax.swing.JTextArea {

		public EditTextArea() 
		{
			super();
		}

		// not managing focus, so focus traversal keys move focus out of the area
		public boolean isManagingFocus() 
		{
			return false;
		}
		// controls enable/disable focus
		public boolean isRequestFocusEnabled()
		{
			return true;
		}	
	}

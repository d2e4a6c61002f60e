package com.valmeren.tools.admin.ldap;

import javax.swing.JTextArea;

class EditAttribute extends JTextArea
{
   public EditAttribute()
   {
	  super();
   }

   //
   // Let TAB move the focus on instead of being handled by the text area
   //
   public boolean isManagingFocus()
   {
      return false;
   }
}

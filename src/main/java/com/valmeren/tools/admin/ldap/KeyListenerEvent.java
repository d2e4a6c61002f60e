/*
 * Recomposes the NewEntryForm DN after every key release, so it follows typing.
 */
package com.valmeren.tools.admin.ldap;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyListenerEvent extends KeyAdapter
{
	NewEntryForm nef;
	public KeyListenerEvent(NewEntryForm nef)
	{
		this.nef = nef;
	}
	
	public void keyReleased(KeyEvent ke)
	{
		nef.composeDN();
		
	}
}

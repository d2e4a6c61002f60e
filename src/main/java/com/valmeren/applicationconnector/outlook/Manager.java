/*
 * Extends the JCom release manager with a flag that callers set to mark it as released.
 */
package com.valmeren.applicationconnector.outlook;

import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;

public class Manager extends ReleaseManager{
	private boolean isReleased = false;

	public boolean getReleasedState() {
		return isReleased;
	}

	public void setReleasedState(boolean b) {
		isReleased = b;
	}
	

}

package com.valmeren.transport.groupmembership;

/**
 * Lifecycle contract for components that can be started and stopped; start may fail with
 * GroupMembershipException.
 */
public interface IStartable {

    /**
	 * Starts the component.
	 *
	 * @throws GroupMembershipException When a problem is encountered during startup.
	 */
	public void start() throws GroupMembershipException;

	/**
	 * Stops the component.
	 */
	public void stop();
}

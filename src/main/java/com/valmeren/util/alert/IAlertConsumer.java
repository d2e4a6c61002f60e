package com.valmeren.util.alert;

/**
 * Understands how to handle alerts. This generic interface ensure extensibility of the Alert
 * subsystem by allowing consumers to get from the JVM.
 */
public interface IAlertConsumer
{
	/**
	 * Initializes the consumer using the configuration file as the source.
	 *
	 * @param xmlDefinition The Root XML node for Consumer configuration file
	 *
	 * @exception AlertConfigException If there are errors in the configuration
	 */
	public void initialize(int xmlDefinition) throws AlertConfigException;

	/**
	 * Processes the alert message and carries it to the appropriate endpoint.
	 *
	 * @param message The alert message to be consumed
	 */
	public void consume(CordysAlert message);
}

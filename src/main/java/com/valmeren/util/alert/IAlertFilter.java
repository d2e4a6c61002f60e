package com.valmeren.util.alert;

/**
 * Acts on an alert message. All filters must implement this interface to ensure both inter
 * operability and extensibility.
 */
public interface IAlertFilter
{
	/**
	 * Initializes the filter using the configuration file as the source.
	 *
	 * @param xmlDefinition The Root XML node for filter configuration file
	 *
	 * @exception AlertConfigException If there are errors in the configuration
	 */
	public void initialize(int xmlDefinition) throws AlertConfigException;

	/**
	 * Analyse an alert message and act based on its content. This may involve reformatting the message
	 * or diverting the message.
	 *
	 * @param message The alert message to be filtered
	 */
	public void filter(CordysAlert message);
}

package com.valmeren.web.application;

/**
 * Base class for the gateway web applications in this package.
 */
public class Gateway extends com.valmeren.web.soap.Gateway 
{
	// implementations are in the super class
}

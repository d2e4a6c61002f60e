/*
 * Contract for self-populating WSDL schema items: naming, element, type and message checks, and
 * access to the underlying type object.
 */
package com.valmeren.applicationconnector.uddi.wsdl.types;

import com.valmeren.applicationconnector.uddi.wsdl.PopulatorInterface;

public interface XMLTypeInterface extends PopulatorInterface {
	public void setName(String stName);

	public boolean isElement();

	public boolean isType();

	public boolean isMessage();

	public Object getType();

}

package com.valmeren.applicationconnector.uddi.wsdl;

/**
 * Interface for the JAVA representations of WSDL bindings.
 */
public interface BindingInterface extends PopulatorInterface {

    /**
     * Gets a specified port for binding.
     */
    Port getPort();

    /**
     * sets a specified port for binding.
     */
    void setPort(Port oPort);

    /**
     * Gets a specified portype for binding.
     */
    PortType getPortType();

    /**
     * sets a specified portyep for binding.
     */
    void setPortType(PortType oPortType);

    /**
     * Gets the operation bind information for the given operation and input name.
     */
    OperationBindInfo getOperationBindInfo(String stName, String stInputName);

    /**
     * Gets a operation bind information for the specified operation name
     */
    OperationBindInfo getOperationBindInfo(String stOperationName);

    /**
     * Gets the style attribute for the current binding
     */
    String getStyle();

    /**
     * Gets the transport attribute for the current binding
     */
    String getTransport();

    /**
     * sets the given name for the current binding
     */
    void setName(String stName);
}

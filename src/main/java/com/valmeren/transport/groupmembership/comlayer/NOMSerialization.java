package com.valmeren.transport.groupmembership.comlayer;

import com.valmeren.transport.groupmembership.NOMSerializable;

import java.net.InetSocketAddress;

/**
 * The NOMSerialization interface defines serialization and deserialization operations for instances that need to be NOM-Serialized.
 * All operations are mandatory, except those where the mandatory flag can be specified.
 * If reading an optional value throws an exception, the value should not be altered, so the default or original one should be used. 
 */
public interface NOMSerialization {
    
    ////////////////////////////////////////////// Serialization //////////////////////////////////////////////////////////
    
    /**
     * Create a new XML element for the serialization of your state, in the specified parent element. 
     * The XML element element should be identifiable by the specified name. If the parent xml element 
     * already contains a child node with the specified name, it should be reused to add additional state  
     * to that XML element.  
     * After this method, you can use serialize(Something, parent) to add additional state. In that case, 
     * you only pass the parent XML element that should contain the state. 
     * @param name The tagname of the XML node to create.
     * @param parent The parent XML element that should contain the new XML element. 
     * @return The newly created XML element, after this you can add more xml attributes or subelements. 
     * The newly created node must be specified as the parent argument of any serialize or deserialize calls 
     * that read subelements of the created element.
     */
    int serializeNode(String name, int parent);
    
    
    ////////////////////////////////////////////// Deserialization //////////////////////////////////////////////////////////
    
    /**
     * Retrieve a node of the specified from the specified parent XML element.
     * Returns a reference to the native XML node of internal object in the NOM tree.
     * This XML node should not be modified.
     * @param name The name of the XML element to return.
     * @param parent The parent XML element.
     * @return The XML node as a reference in the NOM tree, or -1 if the specified Xml node was not found.
     * @throws NOMSerializationException when the specified node could not be found.
     * @see Node
     */
    int deserializeNode(String name, int parent) throws NOMSerializationException;  
    
    /**
     * Retrieve a node of the specified from the specified parent XML element.
     * Returns a reference to the native XML node of internal object in the NOM tree.
     * This XML node should not be modified.
     * @param name The name of the XML element to return.
     * @param parent The parent XML element.
     * @param mandatory Indicates whether the element in the xml tree should be there. 
     * If mandatory is false, it is allowed that there is not a node with that name, but it is not allowed to have multiple nodes with the same name.
     * @return The XML node as a reference in the NOM tree, or -1 if the specified Xml node was not found.
     * @throws NOMSerializationException When the specified node could not be found, or when multiple nodes with that name existed. 
     * @see Node
     */
    int deserializeNode(String name, int parent, boolean mandatory) throws NOMSerializationException;

    /**
     * Serialize a long
     * @param name
     * @param value
     * @param parent
     */
    void serialize(String name, long value, int parent);       
    
    /**
     * Retrieve a long
     * @param name
     * @param parent
     * @return a long with the specified name
     * @throws NOMSerializationException
     */
    long deserializeLong(String name, int parent) throws NOMSerializationException;
    
    /**
     * Retrieve a long
     * @param name
     * @param parent
     * @param mandatory
     * @return a long with the specified name
     * @throws NOMSerializationException
     */
    long deserializeLong(String name, int parent, boolean mandatory) throws NOMSerializationException;
    
    
    /**
     * Serialize an int.
     * @param name The name of the int elements.
     * @param value The value of the int elements.
     * @param parent The parent element node
     * @see Node
     */
    void serialize(String name, int value, int parent);
    
    /**
     * Retrieve an int.
     * @param name The name of the element to return.
     * @param parent The parent XML element.
     * @return The value of the node.
     * @throws NOMSerializationException if the XML node cannot be found
     * @see Node
     */
    int deserializeInt(String name, int parent) throws NOMSerializationException;
    
    
    /**
     * Retrieve an int.
     * @param name The name of the element to return.
     * @param parent The parent XML element.
     * @param mandatory Indicates whether the value should be there. If mandatory is true, this operation will throw an exception when the XML node is not there.
     * @return The value of the node.
     * @throws NOMSerializationException if the XML node cannot be found, and mandatory == true
     * @see Node
     */
    int deserializeInt(String name, int parent, boolean mandatory) throws NOMSerializationException;
    
    /**
     * Serialize a boolean value.
     * @param name The name of the boolean element.
     * @param value The value of the boolean element.
     * @param parent The parent element node.
     */
    void serialize(String name, boolean value, int parent);
    
    /**
     * Retrieve a boolean value. 
     * @param name The name of the sub XML element.
     * @param parent The parent XML element that contains the element of the specified name.
     * @return The boolean value, represented as an XML attribute of a XML node. 
     * @throws NOMSerializationException if the boolean value cannot be found.
     */
    boolean deserializeBoolean(String name, int parent) throws NOMSerializationException;
    
    /**
     * Retrieve a boolean value. 
     * @param name The name of the sub XML element.
     * @param parent The parent XML element that contains the element of the specified name.
     * @param mandatory Indicates whether the element in the xml tree should be there. 
     * If mandatory is false, it is allowed that there is not a node with that name, but it is not allowed to have multiple nodes with the same name.
     * @return The boolean value, represented as an XML attribute of a XML node. 
     * @throws NOMSerializationException if the required XML node cannot be found, or when multiple nodes with the same name are present.
     */
    boolean deserializeBoolean(String name, int parent, boolean mandatory) throws NOMSerializationException;
   
    /**
     * Serialize a String.
     * @param name The name of the String elements.
     * @param value The value of the String elements.
     * @param parent The parent XML node.
     * @see Node
     */
    void serialize(String name, String value, int parent);
    
    /**
     * Retrieve a String.
     * @param name The name of the element to return.
     * @param parent The parent XML element.
     * @return The value of the element.
     * @throws NOMSerializationException if the XML node cannot be found
     * @see Node
     */
    String deserializeString(String name, int parent) throws NOMSerializationException;
    
    /**
     * Retrieve a String.
     * @param name The name of the element to return.
     * @param parent The parent XML element.
     * @param mandatory Indicates whether the value should be there. If mandatory is true, this operation will throw an exception when the XML node is not there.
     * @return The value of the element.
     * @throws NOMSerializationException if the XML node cannot be found, and mandatory == true
     * @see Node
     */
    String deserializeString(String name, int parent, boolean mandatory) throws NOMSerializationException;
    
    /**
     * Serialize a byte array. 
     * The bytes are hex-encoded before being being added to the NOM document.
     * @param name The name of the byte array element.
     * @param value The byte array XML element, each byte is encoded as 2 hex chars using lowercase characters.
     * @param parent The parent XML node.
     * @see Node
     */
    void serialize(String name, byte[] value, int parent);  
    
    /**
     * Retrieve a byte array.<br/>
     * The bytes are decoded from hex-encoded characters.<br/>
     * @param name The name of the byte array element.
     * @param parent The parent XML node.
     * @return The byte array, each byte was encoded as 2 hex chars using lowercase characters.
     * @throws NOMSerializationException when the specified byte array could not be found.
     */
    byte[] deserializeByteArray(String name, int parent) throws NOMSerializationException;
    
    /**
     * Retrieve a byte array.<br/>
     * The bytes are decoded from hex-encoded characters.<br/>
     * @param name The name of the byte array element.
     * @param parent The parent XML node.
     * @param mandatory Indicates whether the value should be there. If mandatory is true, this operation will throw an exception when the XML node is not there.
     * @return The byte array, each byte was encoded as 2 hex chars using lowercase characters.
     * @throws NOMSerializationException when the specified byte array could not be found, and mandatory == true
     */
    byte[] deserializeByteArray(String name, int parent, boolean mandatory) throws NOMSerializationException;
    
    /************************* Custom serializables **********************************/
    
    /**
     * Serialize an inet socket address.
     * @param name The name of the element.
     * @param value The value to serialize.
     * @param parent The parent of this element in the NOM tree.
     */
    void serialize(String name, InetSocketAddress value, int parent);
    
    /**
     * Deserialize an inetaddress.
     * @param name The name of the element.
     * @param parent The parent of the element in the NOM tree.
     * @return The retrieved value
     * @throws NOMSerializationException when the inet socket serialization could not be found.
     */
    InetSocketAddress deserializeInetSocketAddress(String name, int parent) throws NOMSerializationException;
    
    /**
     * Deserialize an inetaddress.
     * @param name The name of the element.
     * @param parent The parent of the element in the NOM tree.
     * @param mandatory Indicates whether the specified value should be serialized in the NOMDocument, if not, an exception will be thrown.
     * @return The retrieved value
     * @throws NOMSerializationException when the inet socket serialization could not be found.
     */
    InetSocketAddress deserializeInetSocketAddress(String name, int parent, boolean mandatory) throws NOMSerializationException;
    
    /********************** NOMSerializable entities *****************************************/
    
    /**
     * Serialize a nested NOMSerializable entity. This method is for cases where
     * the NOMSerializable and its components should be stored as a single child element
     * beneath the parent.
     * @param name The name of the element.
     * @param value The value to serialize.
     * @param parent The parent of the element in the NOM tree.
     */
    void serialize(String name, NOMSerializable value, int parent);
    
    /**
     * Deserialize a nested NOMSerializable entity. This method is for cases where
     * the NOMSerializable and its components should be stored as a single child element
     * beneath the parent.
     * @param name The name of the element.
     * @param parent The parent of the element in the NOM tree.
     * @return The retrieved NOMSerializable
     * @throws NOMSerializationException when the serialization could not be found.
     */
    NOMSerializable deserializeXml(String name, int parent) throws NOMSerializationException;
    
    /**
     * Deserialize a nested NOMSerializable entity. This method is for cases where
     * the NOMSerializable and its components should be stored as a single child element
     * beneath the parent.
     * @param name The name of the element.
     * @param parent The parent of the element in the NOM tree.
     * @param mandatory Indicates whether the specified value should be serialized in the NOMDocument, if not, an exception will be thrown.
     * @return The retrieved value
     * @throws NOMSerializationException when the serialization could not be found.
     */
    NOMSerializable deserializeXml(String name, int parent, boolean mandatory) throws NOMSerializationException;
 
}

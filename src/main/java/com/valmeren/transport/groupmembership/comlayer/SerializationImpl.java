package com.valmeren.transport.groupmembership.comlayer;

import com.valmeren.transport.groupmembership.NOMSerializable;
import com.valmeren.transport.groupmembership.messages.Message;
import com.valmeren.util.Base64;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Serializes an object that implements NOMSerializable
 *
 */
public class SerializationImpl implements NOMSerialization {
  
  /**
   * Attribute and element names are kept to one or two letters because they are repeated for every
   * object in every message.
   */
  private static final String CLASSNAME_ATTR = "c";
  private static final String ROOTNODE_NAME = "nS";
  private static final String IS_NULL_ATTR = "n";
  private static final String ID_ATTR = "id";

  /**
   * One Document is shared by every instance. Each call builds its tree from it and deletes that
   * tree before returning.
   */
  private static final Document s_doc = new Document();
  
  
  /**
   * Reference IDs start at 1 because 0 is read back as "no reference ID" on deserialization.
   */
  private int m_lastSerID  = 1;
  private ObjectMap m_objectMap = null;
  private ValueMap m_valueMap = null;

  /**
   * Initialize internal variables
   */
  private void init(){
    // The maps and the ID counter belong to the instance and are reset at the start of every
    // top-level call. One instance must therefore not be used for overlapping serialize or
    // deserialize calls, or they would share and reset each other's state.
    m_objectMap = new ObjectMap();
    m_valueMap = new ValueMap();
    m_lastSerID = 1;
  }
  
  
  /**
   * Serialize a NOMSerializable object
   * @param object The Object to serialize
   * @return serialized object as bytes 
   * @throws NOMSerializationException
   */
  public byte[] serialize(NOMSerializable object) 
      throws NOMSerializationException{
    init();
    
    return nomSerialize(object);
  }
  
  /**
   * Deserialize bytes to a NOMSerializable object
   * @param bytes
   * @return an object that implements the NOMSerializable interface
   * @throws NOMSerializationException
   */
  public NOMSerializable deserialize(byte[] bytes, int length) throws NOMSerializationException{
    init();
    
    return nomDeserialize(bytes, length);
  }
  
  /**
   * Serialize data to byte array
   *
   * @return Serialized data
   */
  private byte[] nomSerialize(NOMSerializable object) {
    // The top-level object gets the same root element and class attribute as nested objects, so
    // deserialize(int) can read both the same way.
    int rootNode = s_doc.createElement(ROOTNODE_NAME);
    Node.setAttribute(rootNode, CLASSNAME_ATTR, getClassName(object));
    object.serialize(rootNode, this);
    // The bytes are written before the tree is deleted, because the node handles are no longer
    // valid after Node.delete.
    byte[] bytes = Node.write(rootNode, rootNode, 0);

    Node.delete(rootNode);
    return bytes;
  }

  /**
   * Load Group Membership message from byte array
   *
   * @param bytes Bytes representing Message object
   * @return Group Membership message
   * @throws NOMSerializationException
   */
  private NOMSerializable nomDeserialize(byte[] bytes, int length) throws NOMSerializationException {

    int rootNode = 0;

    // Load the bytes into a NOM doc
    try {
      // Any XMLException from the loader is rethrown as NOMSerializationException, so callers only
      // handle one exception type.
      rootNode = s_doc.load(bytes, length);
    } catch (XMLException ex) {
      throw new NOMSerializationException("Failed to deserialize the bytes to a NOM doc: " + ex, ex);
    }
 
    NOMSerializable object = deserialize(rootNode);

    // The tree is deleted only on success. If deserialize throws, the loaded tree is not deleted
    // here.
    Node.delete(rootNode);

    return object;
  }

  /**
   * Add the Serialization information for an object to a NOM node
   * 
   * @param object Object to serialize info on
   * @param parentNode Parent node
   */
  private void serializeObject(NOMSerializable object, int parentNode){
    // Every object, including null and back-references, gets its own root element. The reader can
    // then always expect one root element under the tag.
    int rootNode = Node.createElement(ROOTNODE_NAME, parentNode);
    
    if(object == null){
      // This is a <null>
      Node.setAttribute(rootNode, IS_NULL_ATTR, "true");
    } else {
      
      // The lookup compares by identity, not equals(), so two equal but distinct objects are both
      // written out in full.
      CachedSerObj serObj = m_valueMap.get(object);
      
      if(serObj != null){

        // A repeated object is written as an empty root element that carries only its ID, with no
        // class and no content.
        Node.setAttribute(rootNode, ID_ATTR, "" + serObj.ID);
        
        // The ID is also set on the first occurrence only now, when a second reference appears.
        // Objects referenced once therefore carry no ID. Setting it again on later repeats
        // rewrites the same value.
        Node.setAttribute(serObj.node, ID_ATTR, "" + serObj.ID);

      } else {
        
        // The object is registered before its own serialize runs. A cycle back to it then becomes
        // an ID reference instead of endless recursion.
        m_valueMap.put(object, new CachedSerObj(rootNode, m_lastSerID));
        m_lastSerID += 1;
        
        Node.setAttribute(rootNode, CLASSNAME_ATTR, getClassName(object));
        object.serialize(rootNode, this);        
      }

    }
  }

  /**
   * Deserialize an object from a NOM node
   * 
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return object
   * @throws NOMSerializationException 
   */
  private NOMSerializable deserializeObject(String tagName, int parentNode) 
    throws NOMSerializationException{
    
    // Let's read the root node.  This is a <nS> root,
    // containing the classname attribute with the fqn
    // to the class to instantiate, so let's do that
    // here:
    int node = Find.firstMatch(parentNode, "<" + tagName + ">" + "<" + ROOTNODE_NAME + ">");
    // When the tag or its root element child is missing, this throws. deserializeXml turns that
    // into null when the value is optional.
    if(node == 0){
      throw new NOMSerializationException("Failed to locate root node for object deserialization, tagname = " + tagName);
    }
      
    return deserialize(node);
  }

  private NOMSerializable deserialize(int rootNode) throws NOMSerializationException{
    // Any node other than the root element is rejected, which catches a wrong path or wrong data
    // early.
    if(!Node.getName(rootNode).equals(ROOTNODE_NAME)){
      throw new NOMSerializationException("Invalid XML node, cannot deserialize object");
    }

    String isNullObj = com.valmeren.xml.nom.Node.getAttribute(rootNode, IS_NULL_ATTR, "false");
    // Only the exact value "true" marks a null. A missing attribute defaults to "false".
    if("true".equals(isNullObj)){
      return null;
    } else {
      
      int refID = com.valmeren.xml.nom.Node.getAttributeInt(rootNode, ID_ATTR, 0);
      if(refID != 0){
        // An ID that is not in the map falls through and is treated as a full object. This is the
        // case for the first occurrence, which carries both the ID and the class.
        NOMSerializable cachedObj = (NOMSerializable)m_objectMap.get(refID);
        if(cachedObj != null){
          return cachedObj;
        }
      }
      
      // A short name without a dot is expanded to the Message package. For example, "Foo" is
      // expanded to the package name plus ".Foo".
      String className = getClassName(com.valmeren.xml.nom.Node.getAttribute(rootNode, CLASSNAME_ATTR));
        
      Class clazz = null;
      try {
        // The class is loaded without initializing it, so no static initializer runs before the
        // NOMSerializable check below.
        clazz = Class.forName(className, false, SerializationImpl.class.getClassLoader());
      } catch (ClassNotFoundException ex) {
        throw new NOMSerializationException("Failed to locate class with name " + className, ex);
      }
      if (!NOMSerializable.class.isAssignableFrom(clazz)) {
        throw new NOMSerializationException("Failed to use class with name " + className + ", it does not inherit from NOMSerializable");
      }
      NOMSerializable classImpl = null;
      try {
        // The class needs an accessible no-argument constructor, otherwise one of the two
        // exceptions below is thrown.
        classImpl = (NOMSerializable) clazz.newInstance();
      } catch (IllegalAccessException ex) {
        throw new NOMSerializationException("Failed to load class with name " + className + ", illegal access", ex);
      } catch (InstantiationException ex) {
        throw new NOMSerializationException("Failed to instantiate class with name " + className + ", cannot instantiate:" + ex, ex);
      }
    
      if(refID != 0){
        // The instance is registered before its content is read. A back-reference inside its own
        // content then resolves to this same, partly filled object.
        m_objectMap.put(refID, classImpl);
      }
      
      try{
        classImpl.deserialize(rootNode, this);
      } catch(ClassCastException ex){
        // The XML of the failing node is included in the message to show which input caused the
        // bad cast.
        throw new NOMSerializationException("ClassCastException: " + ex + ". Casued by XML: " + com.valmeren.xml.nom.Node.writeToString(rootNode, false), ex);
      }
      
      return classImpl;
    }
  }

  /**
   * Add the Serialization information for a boolean to a NOM node
   *
   * @param tagName Name of the tag to use
   * @param tagValue Value to serialize
   * @param parentNode Parent node
   */
  public void serialize(String tagName, boolean tagValue, int parentNode) {
    // Booleans are stored as attributes of the parent, not as child elements.
    com.valmeren.xml.nom.Node.setAttribute(parentNode, tagName, tagValue ? "true" : "false");
  }

  /**
   * Extract the Serialization information for a boolean from a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return boolean value
   * @throws NOMSerializationException 
   */
  public boolean deserializeBoolean(String tagName, int parentNode) throws NOMSerializationException {
    return deserializeBoolean(tagName, parentNode, true);
  }

  /**
   * Extract the Serialization information for a certain boolean tag from a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @param mandatory Whether this property is mandatory (has to be present in
   * the NOM node)
   * @return boolean value
   * @throws NOMSerializationException 
   */
  public boolean deserializeBoolean(String tagName, int parentNode, boolean mandatory)
      throws NOMSerializationException {
    // The marker "notset" stands for "absent". An attribute whose actual value is "notset" is also
    // treated as missing.
    String tagValue = com.valmeren.xml.nom.Node.getAttribute(parentNode, tagName, "notset");

    if ("notset".equals(tagValue)) {
      if (mandatory) {
        throw new NOMSerializationException("Failed to locate tag '" + tagName + "' containing boolean value");
      } else {
        return false;
      }
    }
    // Any value other than "true", such as "TRUE" or "1", is read as false.
    if ("true".equals(tagValue)) {
      return true;
    }
    return false;
  }

  /**
   * Add the Serialization information for an int to a NOM node
   *
   * @param tagName Name of the tag to use
   * @param tagValue Value to serialize
   * @param parentNode Parent node
   */
  public void serialize(String tagName, int tagValue, int parentNode) {
    com.valmeren.xml.nom.Node.setAttribute(parentNode, tagName, "" + tagValue);
  }

  /**
   * Extract the Serialization information for an int from a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return value value
   * @throws NOMSerializationException 
   */
  public int deserializeInt(String tagName, int parentNode) throws NOMSerializationException {
    return deserializeInt(tagName, parentNode, true);
  }

  /**
   * Extract the Serialization information for a certain int from a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @param mandatory Whether this property is mandatory (has to be present in
   * the NOM node)
   * @return value value
   * @throws NOMSerializationException 
   */
  public int deserializeInt(String tagName, int parentNode, boolean mandatory) throws NOMSerializationException {
    String tagValue = com.valmeren.xml.nom.Node.getAttribute(parentNode, tagName, "notset");

    if ("notset".equals(tagValue)) {
      if (mandatory) {
        throw new NOMSerializationException("Failed to locate tag '" + tagName + "' containing integer value");
      } else {
        // An optional int that is missing reads as 0, which cannot be told apart from a stored 0.
        return 0;
      }
    }
    // A value that is present but not numeric throws NumberFormatException, not
    // NOMSerializationException.
    return Integer.parseInt(tagValue);
  }

  /**
   * Add the Serialization information for a long to a NOM node
   *
   * @param tagName Name of the tag to use
   * @param tagValue Value to serialize
   * @param parentNode Parent node
   */
  public void serialize(String tagName, long tagValue, int parentNode) {
    com.valmeren.xml.nom.Node.setAttribute(parentNode, tagName, "" + tagValue);
  }

  /**
   * Extract the Serialization information for a long from a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return value value
   * @throws NOMSerializationException 
   */
  public long deserializeLong(String tagName, int parentNode) throws NOMSerializationException {
    return deserializeLong(tagName, parentNode, true);
  }

  /**
   * Extract the Serialization information for a certain long from a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @param mandatory Whether this property is mandatory (has to be present in
   * the NOM node)
   * @return value value
   * @throws NOMSerializationException 
   */
  public long deserializeLong(String tagName, int parentNode, boolean mandatory) throws NOMSerializationException {
    String tagValue = com.valmeren.xml.nom.Node.getAttribute(parentNode, tagName, "notset");

    if ("notset".equals(tagValue)) {
      if (mandatory) {
        throw new NOMSerializationException("Failed to locate tag '" + tagName + "' containing long value");
      } else {
        // An optional long that is missing reads as 0, the same as a stored 0.
        return 0;
      }
    }
    // A value that is present but not numeric throws NumberFormatException, not
    // NOMSerializationException.
    return Long.parseLong(tagValue);
  }

  /**
   * Add the Serialization information for a byte array to a NOM node
   *
   * @param tagName Name of the tag to use
   * @param tagValue Value to serialize
   * @param parentNode Parent node
   */
  public void serialize(String tagName, byte[] tagValue, int parentNode) {
    char[] chars = Base64.encode(tagValue);
    // Byte arrays are stored as Base64 text in a child element, unlike the numeric types, which
    // are stored as attributes.
    com.valmeren.xml.nom.Node.createTextElement(tagName, new String(chars), parentNode);
  }

  /**
   * Extract the Serialization information for a certain byte array from a NOM
   * node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return value value
   * @throws NOMSerializationException 
   */
  public byte[] deserializeByteArray(String tagName, int parentNode) throws NOMSerializationException {
    return deserializeByteArray(tagName, parentNode, true);
  }

  /**
   * Extract the Serialization information for a certain byte array from a NOM
   * node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @param mandatory Whether this property is mandatory (has to be present in
   * the NOM node)
   * @return value value
   * @throws NOMSerializationException 
   */
  public byte[] deserializeByteArray(String tagName, int parentNode, boolean mandatory) throws NOMSerializationException {
    String tagValue = com.valmeren.xml.nom.Node.getDataElement(parentNode, tagName, null);
    if (tagValue == null) {
      if (mandatory) {
        throw new NOMSerializationException("Failed to locate tag '" + tagName + "' containing byte array value");
      } else {
        // An optional array that is missing comes back as an empty array, not null, so callers can
        // read its length directly.
        return new byte[0];
      }
    }
    return Base64.decode(tagValue.toCharArray());
  }

  /**
   * Add the Serialization information for an InetSocketAddress to a NOM node
   *
   * @param tagName Name of the tag to use
   * @param tagValue Value to serialize
   * @param parentNode Parent node
   */
  public void serialize(String tagName, InetSocketAddress tagValue, int parentNode) {
    int theNode = serializeNode(tagName, parentNode);

    // The address is written as its numeric text, not a host name. Reading it back with getByName
    // needs no name lookup.
    serialize("ad", tagValue.getAddress().getHostAddress(), theNode);
    serialize("p", tagValue.getPort(), theNode);
  }

  /**
   * Extract the Serialization information for a certain InetSocketAddress from
   * a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return value value
   * @throws NOMSerializationException 
   */
  public InetSocketAddress deserializeInetSocketAddress(String tagName, int parentNode) throws NOMSerializationException {
    return deserializeInetSocketAddress(tagName, parentNode, true);
  }

  /**
   * Extract the Serialization information for a certain InetSocketAddress from
   * a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @param mandatory Whether this property is mandatory (has to be present in
   * the NOM node)
   * @return value value
   * @throws NOMSerializationException 
   */
  public InetSocketAddress deserializeInetSocketAddress(String tagName, int parentNode, boolean mandatory) throws NOMSerializationException {
    // The node is looked up as optional so this method can return its own message or null.
    int theNode = deserializeNode(tagName, parentNode, false);
    if (theNode == 0) {
      if (mandatory) {
        throw new NOMSerializationException("Failed to locate tag '" + tagName + "' containing InetSocketAddress value");
      } else {
        return null;
      }
    }
    String address = deserializeString("ad", theNode, mandatory);
    int port = deserializeInt("p", theNode, mandatory);
    try {
      // The address and port reads use the same mandatory flag as the whole value.
      return new InetSocketAddress(InetAddress.getByName(address), port);
    } catch (UnknownHostException ex) {
      if (mandatory) {
        throw new NOMSerializationException("Failed to reconstruct InetSocketAddress: " + ex);
      } else {
        return null;
      }
    }
  }

  /**
   * Add the Serialization information for an object to a NOM node
   *
   * @param tagName Name of the tag to use
   * @param tagValue Value to serialize
   * @param parentNode Parent node
   */
  public void serialize(String tagName, NOMSerializable tagValue, int parentNode) {
    // The tag element wraps the object's root element, giving the path tag > root element that
    // deserializeObject searches for.
    int myNode = serializeNode(tagName, parentNode);
    serializeObject(tagValue, myNode);
  }

  /**
   * Extract the Serialization information for a certain object from a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return value value
   * @throws NOMSerializationException 
   */
  public NOMSerializable deserializeXml(String tagName, int parentNode) throws NOMSerializationException {
    return deserializeXml(tagName, parentNode, true);
  }

  /**
   * Extract the Serialization information for a certain object from a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @param mandatory Whether this property is mandatory
   * @return value value
   * @throws NOMSerializationException 
   */
  public NOMSerializable deserializeXml(String tagName, int parentNode, boolean mandatory) throws NOMSerializationException {
    NOMSerializable object = null;
    int myNode = deserializeNode(tagName, parentNode, mandatory);
    try {
      // When the value is not mandatory, myNode can be 0. Any NOMSerializationException from here
      // is then swallowed and null is returned.
      object = deserializeObject(tagName, myNode);
    } catch (NOMSerializationException ex) {
      if (mandatory) {
        throw ex;
      }
    }
    return object;
  }

  /**
   * Add the Serialization information for a String to a NOM node
   *
   * @param tagName Name of the tag to use
   * @param tagValue Value to serialize
   * @param parentNode Parent node
   */
  public void serialize(String tagName, String tagValue, int parentNode) {
    com.valmeren.xml.nom.Node.createTextElement(tagName, tagValue, parentNode);
  }

  /**
   * Extract the Serialization information for a certain String from a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return value value
   * @throws NOMSerializationException 
   */
  public String deserializeString(String tagName, int parentNode) throws NOMSerializationException {
    return deserializeString(tagName, parentNode, true);
  }

  /**
   * Extract the Serialization information for a certain String from a NOM node
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @param mandatory Whether this property is mandatory
   * @return value value
   * @throws NOMSerializationException 
   */
  public String deserializeString(String tagName, int parentNode, boolean mandatory)
      throws NOMSerializationException {
    String readStr = com.valmeren.xml.nom.Node.getDataElement(parentNode, tagName, null);
    if (readStr == null) {
      if (mandatory) {
        throw new NOMSerializationException("Failed to locate tag '" + tagName + "' containing string value");
      } else {
        // An optional string that is missing reads as an empty string, not null.
        return "";
      }
    }
    return readStr;
  }

  /**
   * Create a child node as part of the Serialization
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return new node
   */
  public int serializeNode(String tagName, int parentNode) {
    int theNode = com.valmeren.xml.nom.Node.createElement(tagName, parentNode);

    return theNode;
  }

  /**
   * Find a child node as part of the deserialization of an object
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return node
   * @throws NOMSerializationException 
   */
  public int deserializeNode(String tagName, int parentNode) throws NOMSerializationException {
    return deserializeNode(tagName, parentNode, true);
  }

  /**
   * Find a child node as part of the deserialization of an object
   *
   * @param tagName Name of the tag to use
   * @param parentNode Parent node
   * @return node
   * @throws NOMSerializationException 
   */
  public int deserializeNode(String tagName, int parentNode, boolean mandatory) throws NOMSerializationException {
    // Only direct children are searched, and the first child with a matching name wins. A
    // duplicate tag on the same parent is never read.
    int theNode = Find.firstMatch(parentNode, "fChild.<" + tagName + ">");
    if ((theNode == 0) && mandatory) {
      throw new NOMSerializationException("Failed to deserialize node with name " + tagName);
    }
    return theNode;
  }

  
  /**
   * Retrieves the NOM name of the object
   * 
   * @param obj
   * @return 
   */
  private String getClassName(Object obj){
    Class clazz = obj.getClass();
    // Classes in the Message package are written without their package, which shortens the name.
    // For example, the messages-package class Foo is written as "Foo".
    if(clazz.getPackage() == Message.class.getPackage()){
      return obj.getClass().getName().substring(clazz.getPackage().getName().length() + 1);
    } else {
      return clazz.getName(); 
    }
  }
  
  /**
   * Converts the value of a NOM string to a class name
   * 
   * @param name
   * @return 
   */
  private String getClassName(String name){
    // Any name containing a dot is taken as already fully qualified. This mirrors the shortening
    // done in getClassName(Object).
    if(name.indexOf(".") >= 0){
      return name;
    }
    return Message.class.getPackage().getName() + 
        "." +  name;
  }

  
  /**
   * Links a serialized object to its first root element and its reference ID, so the ID can be
   * added to that element later.
   */
  private class CachedSerObj{
    
    private int node;
    private int ID;
    
    private CachedSerObj(int node, int ID){
      this.node =node;
      this.ID = ID;
    }
  }
  
  /**
   * An int-keyed list with new entries added at the front. Lookup is linear, which suits the small
   * number of objects in one message. A duplicate key is hidden by the newer entry.
   */
  private class ObjectMap {

    private ObjectEntry firstEntry  = null;
    
    private Object get(int key){
 
      for (ObjectEntry anEntry = firstEntry; anEntry != null; anEntry =anEntry.next) {
        if(anEntry.key == key){
          return anEntry.value;
        }
      }
      return null;
    }
 
    private void put(int key, Object value){
      firstEntry = new ObjectEntry(firstEntry, key, value);
    }
  }
  
  
  /**
   * An identity-keyed list (==, not equals) with new entries added at the front. Lookup is linear
   * in the number of distinct objects written so far.
   */
  private class ValueMap {
      
    private ValueEntry firstEntry  = null;
    
    private CachedSerObj get(Object key){
 
      for (ValueEntry anEntry = firstEntry; anEntry != null; anEntry =anEntry.next) {
        if(anEntry.key == key){
          return anEntry.value;
        }
      }
      return null;
    }
 
    private void put(Object key, CachedSerObj value){
      firstEntry = new ValueEntry(firstEntry, key, value);
    }
  }

  
  private class ValueEntry{
    
    private Object key;
    private CachedSerObj value;
    private ValueEntry next;

    private ValueEntry(ValueEntry next, Object key, CachedSerObj value){
      this.next = next;
      this.key = key;
      this.value = value;
    }
  }
  
  private class ObjectEntry{
    
    private int key;
    private Object value;
    private ObjectEntry next;
    
    private ObjectEntry(ObjectEntry next, int key, Object value){
      this.next = next;
      this.key = key;
      this.value = value;
    }
    
  }

}

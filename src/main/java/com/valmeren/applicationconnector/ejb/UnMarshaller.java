/*
 * Builds a Java object from a NOM node tree by reflection. The node's name, or a class name passed
 * in, is loaded as a class and created with its no-argument constructor. Each child element is
 * then matched by name to a public field. A child that holds a single node and maps to a primitive
 * or String-compatible field is set from its text through setValue. Any other child is handed to a
 * fresh UnMarshaller as the field's type. The public constructor stores the root, and unMarshal()
 * starts the walk and returns the first object created.
 */
package com.valmeren.applicationconnector.ejb;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Node;

import java.lang.reflect.Field;

/**
 * This class converts the data in nom format to object
 * format.
 */
public class UnMarshaller 
{
	private int classNode;
	private Object mainObject;
	static CordysLogger ejbLogger = CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.EJBCallService");

    /**
     * Private constructor, Default constructor not to be used
     */
	private UnMarshaller() {
    }
    /**
     * Constructor 
     * @param node - nom node
     */
    public UnMarshaller(int node)
    {
        this.classNode = node;
       
        if (ejbLogger.isDebugEnabled())
            ejbLogger.debug(classNode);
    }    
        
    /**
     * This is to initiate the UnMarshalling. 
     * @return  - Object
     * @throws UnMarshallerException
     */
    public Object unMarshal() throws UnMarshallerException
    {
        this.unMarshal(classNode,null);
        return mainObject;
    }
    /**
     * Recursive function which converts nom to object.
     * @param node - nom node
     * @param className
     * @throws UnMarshallerException
     */
    private void unMarshal(int node, String className) throws UnMarshallerException
    {            
        
        this.classNode = node;
        if (ejbLogger.isDebugEnabled())
            ejbLogger.debug(classNode);
        
        int parentNode = 0;
        // The parent of the first child is this node itself when it has children; its name and
        // child count drive the rest of the method.
        parentNode = Node.getParent( Node.getFirstChild(classNode));

        // Only the top-level call passes null; nested calls pass the field's type name, so nested
        // element names only have to match field names.
        if(className == null)
        	className = Node.getName(parentNode);
        System.out.println(className);
        Class clsObject = null;
        Object myObject = null;
        try
        {
            // Class.forName needs a fully qualified name, and newInstance needs an accessible
            // no-argument constructor; each checked failure is rethrown keeping only its message.
            clsObject = Class.forName(className);
            myObject = clsObject.newInstance();
        }
        catch(ClassNotFoundException ex)
        {
            throw new UnMarshallerException(ex.getMessage());
        }
        catch (InstantiationException ex)
        {
        	throw new UnMarshallerException(ex.getMessage());
        }
        catch(IllegalAccessException ex)
        {
        	throw new UnMarshallerException(ex.getMessage());
        }      
        // Only the first object this instance creates becomes mainObject, which is why nested
        // objects are built by separate instances.
        if(mainObject == null)
        	mainObject = myObject;
        
        int noOfChildren = Node.getNumChildren(parentNode);
        
        int firstChild = 0;
        firstChild = Node.getFirstChild(classNode);
 
        // Children are walked by sibling links from the first child, and the count comes from the
        // parent node.
        for(int i=0;i<noOfChildren;i++)
        {
        	int childrens = 0;
        
        	childrens = Node.getNumChildren(firstChild);
        
        	String nodeName = "";
        	nodeName = Node.getName(firstChild);
            Field myField=null;
            
            try
            {
            	// getField sees only public fields, inherited ones included; an element with no
            	// matching field ends the whole conversion.
            	myField = clsObject.getField(nodeName);
            }
            catch(NoSuchFieldException ex)
            {
            	ex.printStackTrace();
            	throw new UnMarshallerException(ex.getMessage());            	
            }
            catch(SecurityException ex)
            {
            	throw new UnMarshallerException(ex.getMessage());
            }
              
            // Example: <age>42</age> for an int field has one child and a primitive type, so it
            // takes the text path; an element with nested elements, or any non-String object
            // field, is recursed into.
            if(childrens != 1 || !(myField.getType().isPrimitive() || myField.getType().isAssignableFrom(String.class)))
            {            
                // A fresh instance starts with a null mainObject, so the nested object built below
                // becomes its mainObject.
                UnMarshaller o = new UnMarshaller();
                
                o.unMarshal(firstChild,myField.getType().getName());
                setValue(myField,o.mainObject,mainObject);
            }
            else
            {
                String nodeValue = Node.getData(firstChild);
                setValue(myField,nodeValue,myObject);
            }
            
            firstChild = Node.getNextSibling(firstChild);
        } 
    }
    /**
     * This method will assign the value to specified field.
     * @param myField - Field
     * @param value - Object
     * @param myObject - Object
     * @throws UnMarshallerException
     */
    private static void setValue(Field myField,Object value,Object myObject) throws UnMarshallerException
    {
        Class clsObject=null;
        try
        {
            clsObject= myField.getType();
            // Primitive fields get the text parsed into the matching wrapper, which Field.set
            // unboxes. For example, "42" becomes Integer 42 for an int field. Bad numbers raise
            // NumberFormatException, an IllegalArgumentException, and are wrapped below; char
            // keeps only the first character, and boolean is true only for "true" ignoring case.
            if(clsObject.isPrimitive())
            {
                if(clsObject == boolean.class)
                    value = Boolean.valueOf(value.toString()) ;
                if(clsObject == double.class)
                    value = Double.valueOf(value.toString());
                if(clsObject == int.class)
                    value = Integer.valueOf(value.toString());
                if(clsObject == long.class)
                    value = Long.valueOf(value.toString());
                if(clsObject == float.class)
                    value = Float.valueOf(value.toString());
                if(clsObject == short.class)
                    value = Short.valueOf(value.toString());
                if(clsObject == byte.class)
                    value = Byte.valueOf(value.toString());
                if(clsObject == char.class)
                    value = Character.valueOf(value.toString().charAt(0));
                
            }
            // Non-primitive fields receive the value unchanged, and a type mismatch surfaces as
            // IllegalArgumentException.
            myField.set(myObject, value);
        }
        catch(IllegalArgumentException ex)
        {
        	throw new UnMarshallerException(ex.getMessage());
        }
        catch(IllegalAccessException ex)
        {
        	throw new UnMarshallerException(ex.getMessage());
        }
    }
}

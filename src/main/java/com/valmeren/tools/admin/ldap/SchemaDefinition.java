package com.valmeren.tools.admin.ldap;

import java.util.Enumeration;
import java.util.Vector;

import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPObjectClassSchema;

/**
 * Represents a set of definitions for a schema.
 */

public class SchemaDefinition
{
   /**
    * Order of insertion is kept, and duplicates are not filtered: adding the same definition twice
    * lists its entries twice.
    */
   private Vector classes  = new Vector();
   private Vector attributes = new Vector();
   
   /**
    * Creates a new instance of the given definition class and adds its contents.
    * Failures are silently ignored.
    * 
    * @param className
    */
   public void addDefinition(String className)
   {
      try
      {
         // Requires a public no-argument constructor. Any failure, including a wrong class name or
         // a class that is not a SchemaDefinition, leaves this definition unchanged.
         SchemaDefinition def = (SchemaDefinition) Class.forName(className).newInstance();
         addDefinition(def);
      }
      catch(Exception e)
      {         
      }
   }
   
   /**
    * Adds all the classes and attributes from the given schema definition
    * 
    * @param def
    */
   public void addDefinition(SchemaDefinition def)
   {
      // Copies element references, so both definitions share the same schema objects.
      for(int i = 0; i < def.classes.size(); i++)
      {
         classes.addElement(def.classes.elementAt(i));
      }
      
      for(int i = 0; i < def.attributes.size(); i++)
      {
         attributes.addElement(def.attributes.elementAt(i));
      }
   }
   
   /**
    * Adds an object class
    * 
    * @param ocs
    */
   public void addObjectClassSchema(LDAPObjectClassSchema ocs)
   {
      classes.addElement(ocs);
   }
   
   /**
    * Adds an attribute definition
    * 
    * @param as
    */
   public void addAttributeSchema(LDAPAttributeSchema as)
   {
      attributes.addElement(as);
   }
   
   /**
    * Creates and adds a new object class definition
    * 
    * @param name
    * @param oid
    * @param superior
    * @param description
    * @param rattr
    * @param oattr
    */
   public void createAndAddObjectClassSchema(String name, String oid, String superior, String description, String[] rattr, String[] oattr)
   {
      classes.addElement(new LDAPObjectClassSchema(name, oid, superior, description, rattr, oattr));
   }
   
   
   /**
    * Creates and adds a new attribute definition
    * 
    * @param name
    * @param oid
    * @param description
    * @param syntax
    * @param isSingleValued
    */
   public void createAndAddAttributeSchema(String name, String oid, String description, int syntax, boolean isSingleValued)
   {
      attributes.addElement(new LDAPAttributeSchema(name, oid, description, syntax, isSingleValued));
   }
   
   /**
    * Creates and adds a new attribute definition
    * 
    * @param name
    * @param oid
    * @param description
    * @param syntax
    * @param isSingleValued
    */
   public void createAndAddAttributeSchema(String name, String oid, String description, String syntax, boolean isSingleValued)
   {
      attributes.addElement(new LDAPAttributeSchema(name, oid, description, syntax, isSingleValued));
   }
   
   /**
    * @return all the defined attributes
    */
   
   public LDAPAttributeSchema[] getAttributes()
   {
      // A new array on each call; changing it does not alter this definition's list.
      LDAPAttributeSchema[] as = new LDAPAttributeSchema[attributes.size()];
      attributes.copyInto(as);
      return as;
   }

   /**
    * @return all the defined classes
    */
   
   public LDAPObjectClassSchema[] getClasses()
   {
      LDAPObjectClassSchema[] as = new LDAPObjectClassSchema[classes.size()];
      classes.copyInto(as);
      return as;
   }
   
   /**
    * @return all the defined attributes
    */
   
   public Enumeration getAttributeElements()
   {
      // Enumerates the live vector, so additions made while iterating may show up.
      return attributes.elements();
   }

   /**
    * @return all the defined classes
    */
   
   public Enumeration getObjectClassElements()
   {
      return classes.elements();
   }
}

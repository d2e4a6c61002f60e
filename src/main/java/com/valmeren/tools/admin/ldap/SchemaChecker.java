package com.valmeren.tools.admin.ldap;

import java.util.Enumeration;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;

/**
 * This class can check a standard schema with an actual schema and determine whether
 * the actual schema contains all the elements specified in the standard.
 * <p>
 * This is used for instance to verify that the LDAP server has all the necessary attributes
 * and object classes to run the system.
 */

public class SchemaChecker
{
   /**
    * The schema to check
    */
   private LDAPSchema schema;
   
   /**
    * Attributes that are in the expected schema, but are not in the actual schema.
    */
   private Vector missingAttributes  = new Vector();
   
   /**
    * Object classes that are in the expected schema, but are not in the actual schema.
    */
   private Vector missingClasses = new Vector();
   
   /**
    * Attributes that are not present in the defined object class, but are expected.
    */
   private Vector missingRequiredAttributes  = new Vector();
   /**
    * Expected attributes that the actual object class does not list among its optional attributes.
    */
   private Vector missingOptionalAttributes  = new Vector();
   
   /**
    * Attributes that are present in the defined object class, but are not expected.
    */
   private Vector superfluousRequiredAttributes  = new Vector();
   /**
    * Optional attributes the actual object class lists that the expected definition does not.
    */
   private Vector superfluousOptionalAttributes  = new Vector();

   /**
    * A list of attributes with an invalid syntax in the actual schema.
    */
   private Vector invalidSyntaxAttributes    = new Vector();
   
   /**
    * A list of attributes that must be single valued, but are multi valued in the actual schema.
    */
   private Vector notSingleValuedAttributes  = new Vector();
   
   /**
    * A list of attributes that must be multi valued, but are single valued in the actual schema.
    */
   private Vector notMultiValuedAttributes   = new Vector();
   
   /**
    * A list of wrong attributes
    */
   private Vector wrongAttributes             = new Vector();
   
   /**
    * A list of object classes with wrong definitions
    */
   private Vector wrongClasses               = new Vector();
   
   /**
    * A human readable description of all the discovered problems 
    */
   private StringBuffer errorReport      = new StringBuffer();
   
   /**
    * A human readable description of all the missing elements 
    */
   private StringBuffer missingReport      = new StringBuffer();
   
   /**
    * A human readable description of all the attributes and object classes
    */
   private StringBuffer fullReport      = new StringBuffer();
   
   /**
    * A human readable report with warnings about minor differences
    */
   private StringBuffer warningsReport     = new StringBuffer();
      
   /**
    * Did we find any errors?
    */
   private boolean   errorsFound   = false;
   
   /**
    * Set the schema to use while repairing the schema
    * 
    * @param schema
    */
   public void setSchema(LDAPSchema schema)
   {
      this.schema = schema;
   }
   
   /**
    * Resets the checker.
    */
   public void reset()
   {
      // Fresh collections rather than clearing, so vectors and buffers handed out earlier are not
      // changed by a later check.
      missingAttributes              = new Vector();
      missingClasses                = new Vector();
      missingOptionalAttributes               = new Vector();
      missingRequiredAttributes               = new Vector();
      superfluousOptionalAttributes               = new Vector();
      superfluousRequiredAttributes               = new Vector();
      invalidSyntaxAttributes      = new Vector();
      notSingleValuedAttributes    = new Vector();
      notMultiValuedAttributes     = new Vector();
      wrongAttributes              = new Vector();
      wrongClasses                = new Vector();
      errorsFound                  = false;
      errorReport                  = new StringBuffer();
      fullReport                   = new StringBuffer();
      missingReport                = new StringBuffer();
      warningsReport               = new StringBuffer();
   }
   
   /**
    * Executes the verification
    */
   public void check(SchemaDefinition expectedSchema)
   {
      // Results accumulate across calls until reset, so checking several definitions in a row
      // builds one combined report.
      LDAPAttributeSchema[] attributes = expectedSchema.getAttributes();
      
      // Attributes are checked before classes; the order only affects how the reports read.
      for(int i = 0; i < attributes.length; i++)
      {
         checkAttribute(attributes[i]);
      }
      
      LDAPObjectClassSchema[] classes = expectedSchema.getClasses();
      for(int i = 0; i < classes.length; i++)
      {
         checkClass(classes[i]);
      }
   }
   
   /**
    * Repairs a schema on an LDAP server
    */
   public void repair(LDAPConnection c) throws LDAPException
   {
      LDAPModificationSet mods = new LDAPModificationSet();
      
      // Collect the obsolete definitions for deletion
      
      for(int size = wrongAttributes.size(); size-- > 0;)
      {
         LDAPAttributeSchema correctDefinition = (LDAPAttributeSchema) wrongAttributes.elementAt(size);
         
         // Get the wrong definition so that we can delete it
         
         LDAPAttributeSchema wrongDefinition = schema.getAttribute(correctDefinition.getName());
         // The delete value is the server's own definition text, so it matches the stored value
         // exactly.
         mods.add(LDAPModification.DELETE, new LDAPAttribute ("attributetypes", wrongDefinition.getValue()));
         missingAttributes.addElement(correctDefinition);
      }
      
      for(int size = wrongClasses.size(); size-- > 0;)
      {
         LDAPObjectClassSchema correctDefinition = (LDAPObjectClassSchema) wrongClasses.elementAt(size);
         
         // Get the wrong definition so that we can delete it
         
         LDAPObjectClassSchema wrongDefintion = schema.getObjectClass(correctDefinition.getName());
         mods.add(LDAPModification.DELETE, new LDAPAttribute ("objectclasses", wrongDefintion.getValue()));
         missingClasses.addElement(correctDefinition);
      }
      
      // An empty modification set is never sent, so a schema with only missing elements needs no
      // modify call.
      if(mods.size() > 0)
      {
         // Now delete all obsolete definitions
      
         c.modify("cn=schema", mods);
      }
      
      // Iterating backwards lets each element be removed without shifting the ones still to visit.
      // If add throws, the elements not yet added stay in the vector.
      for(int size = missingAttributes.size(); size-- > 0;)
      {
         LDAPAttributeSchema as = (LDAPAttributeSchema) missingAttributes.elementAt(size);
         as.add(c);
         missingAttributes.removeElement(as);
      }
      
      for(int size = missingClasses.size(); size-- > 0;)
      {
         LDAPObjectClassSchema ocs = (LDAPObjectClassSchema) missingClasses.elementAt(size);
         ocs.add(c);
         missingClasses.removeElement(ocs);
      }
   }
   
   
   /**
    * Returns <code>true</code> if the system is completely defined
    * 
    * @return <code>true</code> if nothing must be done to the schema
    */
   public boolean isComplete()
   {
      // Missing elements alone do not set errorsFound, so isWrong can be false while isComplete is
      // also false.
      return !errorsFound && missingAttributes.size() == 0 && missingClasses.size() == 0;
   }
   
   /**
    * @return <code>true</code> if the system does not match the expected definition
    */
   public boolean isWrong()
   {
      return errorsFound;
   }
   
   /**
    * @return the full report
    */
   public String getFullReport()
   {
      return fullReport.toString();
   }
   
    /**
    * @return the missing objects report
    */
   public String getMissingElementsReport()
   {
      return missingReport.toString();
   }
   
    /**
    * @return the error report
    */
   public String getErrorReport()
   {
      return errorReport.toString();
   }
   
    /**
    * @return the warning report
    */
   public String getWarningsReport()
   {
      return warningsReport.toString();
   }
   
   /**
    * Checks an attribute to see if it is defined as expected
    * 
    * @param expectedAS the expected definition
    */
   private void checkAttribute(LDAPAttributeSchema expectedAS)
   {
      fullReport.append("\nAttribute " + expectedAS.getName());
      StringBuffer error = new StringBuffer("\nAttribute " + expectedAS.getName());
      
      // Lookup by name; a null result counts as missing rather than wrong, and no further checks
      // run.
      LDAPAttributeSchema existingAS = schema.getAttribute(expectedAS.getName());
      
      boolean isOk = true;
      
      if(existingAS == null)
      {
         fullReport.append(" is missing.");
         missingReport.append("\nAttribute " + expectedAS.getName() + " is missing.");
         missingAttributes.addElement(expectedAS);
         return;
      }
      
      // Syntax is compared as an int, so any difference in syntax value marks the attribute wrong.
      if(existingAS.getSyntax() != expectedAS.getSyntax())
      {
         fullReport.append("\n  invalid syntax (should be " + expectedAS.getSyntax() + ", is " + existingAS.getSyntax() + ").");
         error.append("\n  invalid syntax (should be " + expectedAS.getSyntax() + ", is " + existingAS.getSyntax() + ").");
         
         invalidSyntaxAttributes.addElement(expectedAS.getName());
         isOk = false;
      }
      
      // A single/multi valued mismatch is reported, but isOk stays unchanged, so on its own it
      // does not mark the attribute wrong or trigger a repair.
      if(existingAS.isSingleValued() != expectedAS.isSingleValued())
      {
      	if(expectedAS.isSingleValued())
         {
      	  fullReport.append("\n  is multi valued, should be single valued");
            error.append("\n  is multi valued, should be single valued");
            notSingleValuedAttributes.addElement(expectedAS.getName());
         }
         else
         {
      	  fullReport.append("\n  is single valued, should be multi valued");
            error.append("\n  is single valued, should be multi valued");
            notMultiValuedAttributes.addElement(expectedAS.getName());
         }
      }
      
      if(!isOk)
      {
         wrongAttributes.addElement(expectedAS);
         errorReport.append(error);
         errorsFound = true;
      }
      else
      {
         fullReport.append(" is ok.");
      }
   }
   
   /**
    * Checks an object class to see if it is defined as expected
    * 
    * @param expectedOCS the expected definition
    */
   private void checkClass(LDAPObjectClassSchema expectedOCS)
   {
      fullReport.append("\nObject-class " + expectedOCS.getName());
      StringBuffer error = new StringBuffer("\nObject-class " + expectedOCS.getName());
      
      LDAPObjectClassSchema existingOCS = schema.getObjectClass(expectedOCS.getName());
      
      boolean isOk = true;

      if(existingOCS == null)
      {
         fullReport.append(" is missing.");
         missingReport.append("\nObject-class " + expectedOCS.getName() + " is missing.");
         missingClasses.addElement(expectedOCS);
         return;
      }
      
      
      // Now verify superior - not critical, only reported as a warning
      
      if(!expectedOCS.getSuperior().equalsIgnoreCase(existingOCS.getSuperior()))
      {
         fullReport.append("\n  has invalid superior (should be " + expectedOCS.getSuperior() + ", is " + existingOCS.getSuperior());
         warningsReport.append("\nObject-class " + expectedOCS.getName() + " has invalid superior (should be " + expectedOCS.getSuperior() + ", is " + existingOCS.getSuperior() + ").");
      }
      
      Object value;
      
//    Verify required attributes
      
      for(Enumeration values = expectedOCS.getRequiredAttributes(); values.hasMoreElements();)
      {
         value = values.nextElement();
         
         // A new enumeration is fetched for every value, because contains consumes the enumeration
         // it is given.
         Enumeration attributes = existingOCS.getRequiredAttributes();
         if(!contains(attributes, value))
         {
            missingRequiredAttributes.addElement(value);
            isOk = false;
            
            fullReport.append("\n  misses required attribute " + value);
            error.append("\n  misses required attribute " + value);
         }
         else
         {
            fullReport.append("\n  contains required attribute " + value);
         }
      }
      
//    Verify optional attributes
      
      for(Enumeration values = expectedOCS.getOptionalAttributes(); values.hasMoreElements();)
      {
         value = values.nextElement();
         
         Enumeration attributes = existingOCS.getOptionalAttributes();
         if(!contains(attributes, value))
         {
            missingOptionalAttributes.addElement(value);
            isOk = false;
            
            fullReport.append("\n  misses optional attribute " + value);
            error.append("\n  misses optional attribute " + value);
         }
         else
         {
            fullReport.append("\n  contains optional attribute " + value);
         }
      }
      
//    Check for superfluous required attributes

      for(Enumeration values = existingOCS.getRequiredAttributes(); values.hasMoreElements();)
      {
         value = values.nextElement();
         
         Enumeration attributes = expectedOCS.getRequiredAttributes();
         if(!contains(attributes, value))
         {
            superfluousRequiredAttributes.addElement(value);
            isOk = false;

            fullReport.append("\n  has superfluous required attribute " + value);
            error.append("\n  has superfluous required attribute " + value);
         }
      }
      
//    Check for superfluous optional attributes
      
      for(Enumeration values = existingOCS.getOptionalAttributes(); values.hasMoreElements();)
      {
         value = values.nextElement();
         
         Enumeration attributes = expectedOCS.getOptionalAttributes();
         if(!contains(attributes, value))
         {
            superfluousOptionalAttributes.addElement(value);
            isOk = false;

            fullReport.append("\n  has superfluous optional attribute " + value);
            error.append("\n  has superfluous optional attribute " + value);
         }
      }
      
      if(!isOk)
      {
         wrongClasses.addElement(expectedOCS);
         errorReport.append(error);
         errorsFound = true;
      }
      else
      {
         fullReport.append("\n object-class " + expectedOCS.getName() + " is ok.");
      }
   }
   
   
   /**
    * Checks if an enumeration contains an element. The check is case insensitive
    * 
    * @param enumeration  the enumeration to search
    * @param element      the element to check
    * 
    * @return <code>true</code> if the element exists
    */
   private boolean contains(Enumeration enumeration, Object element)
   {
      String value;
      
      while(enumeration.hasMoreElements())
      {
         // Elements must be Strings; any other type throws ClassCastException.
         value = (String) enumeration.nextElement();
         
         if(value.equalsIgnoreCase((String) element))
         {
            return true;
         }
      }
      
      return false;
   }
}

/*
 * Serves object class descriptions for the directory schema from the fixed tables in OpenLDAP
 * rather than from the server. fetchSchema must first be called with a non-null connection to
 * create and fill the OpenLDAP instance. After that, getObjectClass and getObjectClassNames copy
 * its arrays into Vectors and hand them out as Enumerations.
 */
package com.valmeren.tools.admin.ldap;

import com.novell.ldap.LDAPConnection;

import java.util.Enumeration;
import java.util.Vector;

public class OpenLDAPSchema extends Schema 
{
    private Vector enumTemp;
    private OpenLDAP openLDAP;

    public OpenLDAPSchema()
    {
    }

    /**
      *  Get the enumerations of the all objectclassnames and returns
      * a LDAPObjectClass instance
      */ 
    public LDAPObjectClass getObjectClass(String objectClassName)
    {
        // Table keys are case-sensitive. Only this class name is matched ignoring case, and any
        // other name must be passed in the exact case of its key.
        if(objectClassName.equalsIgnoreCase("groupofuniquenames"))
                objectClassName = "groupofUniquenames";

        enumTemp = new Vector();
        String[] optNames = openLDAP.getOptionalAttributeNames(objectClassName);
        // An unknown name gives a null array here, so this loop throws NullPointerException.
        for(int i=0;i<optNames.length;i++)
        {
            enumTemp.addElement(optNames[i]);
        }
        LDAPObjectClass objectClass = new LDAPObjectClass(objectClassName);
        objectClass.setOptionalAttributeNames(enumTemp.elements());
        // A fresh Vector is needed because the optional Enumeration reads the previous Vector
        // live. Reusing it would add the required names to the optional list.
        enumTemp = new Vector();
        String[] reqNames = openLDAP.getRecquiredAttributeNames(objectClassName);
        for(int i=0;i<reqNames.length;i++)
        {
            enumTemp.addElement(reqNames[i]);
        }
        objectClass.setRequiredAttributeNames(enumTemp.elements());
        objectClass.setSuperior(openLDAP.getSuperior(objectClassName));
        return objectClass;
    }

    /**
      *  Get all the Objectclassnames supported by OpenLDAP
      */ 
    public Enumeration getObjectClassNames()
    {
        enumTemp = new Vector();
        String[] objectClassNames = openLDAP.getCordysObjectClassNames();
        for(int i=0;i<objectClassNames.length;i++)
        {
            enumTemp.addElement(objectClassNames[i]);
        }
        return enumTemp.elements();	
    }

    /**
      *  Get the schema of the OpenLDAP  
      */
    public void fetchSchema(LDAPConnection connection)
    {
        try {
            // Only a non-null connection creates the tables, and the connection is not otherwise
            // used. With null, openLDAP stays unset and later lookups throw.
            if(connection != null)
              {
                openLDAP = new OpenLDAP();
                openLDAP.fetchSchema();  
              }        
       }catch(Exception le){
          le.printStackTrace();
       }
    }

}

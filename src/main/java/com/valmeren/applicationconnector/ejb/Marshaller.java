/*
 * Turns an object's public instance fields into an element tree in the shared static Document. The
 * root element is named after the object's full class name. Each non-null field becomes a child
 * element: string-like and primitive values are written as text. Any other value is marshalled
 * recursively with the private constructor, which names its element after the field, and the
 * resulting subtree is appended. Reflection failures are rethrown as MarshallerException.
 */
package com.valmeren.applicationconnector.ejb;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Marshaller {
    private Object objectClass;

    private Class clsObject;

    private static Document document = new Document();

    private int parentNode;

    public Marshaller(Object object) {
        clsObject = object.getClass();
        objectClass = object;
        parentNode = document.createElement(clsObject.getName());
    }

    private Marshaller(Object object, String fldName) {
        clsObject = object.getClass();
        objectClass = object;
        parentNode = document.createElement(fldName);
    }

    public int marshal() throws MarshallerException {
        Field[] fieldList = null;
        try {
            // getFields returns only public fields, including inherited ones.
            fieldList = clsObject.getFields();
        } catch (SecurityException ex) {
            throw new MarshallerException(ex.getMessage());
        }

        for (int i = 0; i < fieldList.length; i++) {
            try {
                if (Modifier.isStatic(fieldList[i].getModifiers())) {
                    continue;
                }
                String fldName = fieldList[i].getName();
                Class fieldType = fieldList[i].getType();
                Object fldValue = fieldList[i].get(objectClass);
                if (fldValue == null) {
                    continue;
                }
                Marshaller obj = null;
                if (fieldType.isPrimitive() == true
                        || fieldType.isInstance((new String())) == true) {
                    int childNode = Node.setDataElement(parentNode, fldName, fldValue.toString());
                    Node.appendToChildren(childNode, parentNode);
                } else {
                    // Null fields are skipped above; a cycle
                    // between objects recurses without end.
                    obj = new Marshaller(fldValue, fldName);
                    // The child's root node is returned unattached and is appended to this parent
                    // on the next line.
                    int node = obj.marshal();
                    Node.appendToChildren(node, parentNode);
                }
            } catch (SecurityException ex) {
                throw new MarshallerException(ex.getMessage());
            } catch (IllegalAccessException ex) {
                throw new MarshallerException(ex.getMessage());
            } catch (IllegalArgumentException ex) {
                throw new MarshallerException(ex.getMessage());
            }
        }
        return parentNode;
    }

}

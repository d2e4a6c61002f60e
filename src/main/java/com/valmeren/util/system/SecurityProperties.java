package com.valmeren.util.system;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.valmeren.xml.nom.XMLException;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Static facade over the security settings file. Reads go to the document loaded at class
 * initialisation, and writes go through one shared UpdateProperties instance that reloads the file
 * first and writes it back afterwards.
 */
public class SecurityProperties {

   private static String loadedPropertiesFileName = null;  
   private static Document document = new Document();
   static int root;
   
   static UpdateProperties update = new UpdateProperties();
   
   /**
    * Runs once per class loader. If loading fails, the trace is printed, root keeps its default of
    * 0 and every later lookup misses, so getProperty returns null.
    */
   static
   {
      try {
         loadedPropertiesFileName = EIBProperties.getInstallDir() +  File.separator + "SecurityProperties.xml";
         root = document.load(loadedPropertiesFileName);         
      } catch (Exception e) {
         e.printStackTrace();
      }           
   }
   
  /**
   * Get the value of the property, for specific property of specific category
   * @param <category> - specify the category name
   * @param <property> - specify the property name
   * @return <string> - the <string> of the specific property,
   *                             if there is no property for the category, return null.
   */
  public static String getProperty(String category, String property) {
     // A category is a direct child of the security element, and a property path of "a.b" is
     // searched as "<a><b><string>". Both the category and the path must exist, otherwise null is
     // returned.
     int categoryNode = Find.firstMatch(root, "?<security><" + category + ">");
     if (categoryNode > 0) {
        int propertyNode = Find.firstMatch(categoryNode, "?" + getTagFromProperty(property) + "<string>");        
        if (propertyNode > 0) {
           // Only the text of the first string element is returned. A property that holds several
           // strings needs getPropertyValues.
           return Node.getData(Node.getFirstChild(propertyNode));
        }
        else
           return null;
     }
     else
        return null;
  }
  
  // Turns a dotted property name "a.b" into the tag path "<a><b>"
  private static String getTagFromProperty(String property) {
     // Empty tokens are skipped, so "a..b" gives "<a><b>" and an empty name gives "", which makes
     // the search start directly at the string element.
     StringTokenizer tokenizer = new StringTokenizer(property, ".");
     property = "";
     while (tokenizer.hasMoreElements()) {
        property += "<";
        property += tokenizer.nextToken();
        property += ">";
     }
     
     return property;
  }
  
  /**
   * set property's value 
   * @param <category> - specify the category name
   * @param <property> - specify the property name
   * @param <value> - specify the <string> to be set to the specific property 
   * @return - return 
   *          true - if set the value succeeded
   *          false - otherwise
   */
  public static boolean setProperty(String category, String property, String value) {
     return update.setProperty(category, property, value);
     
  }
  
  /**
   * get property's values
   * @param <category> - specify the category name
   * @param <property> - specify the property name
   * @return <string[]> - an array that contains property's values
   *                      return <string[](0)> if fail to get property's values
   */
  public static String[] getPropertyValues(String category, String property) {
     int categoryNode = Find.firstMatch(root, "?<security><" + category + ">");
     if (categoryNode > 0) {
        int propertyNode = Find.firstMatch(categoryNode, "?" + getTagFromProperty(property) + "<string>");        
        if (propertyNode > 0) {
           // The array is sized from the siblings that follow the first string element. For
           // example, three string elements give two siblings and an array of length 3.
           String[] values = new String[Node.getNumSiblings(propertyNode)+1];
           values[0] = Node.getData(Node.getFirstChild(propertyNode));
           
           for (int i = 0; i < values.length - 1; i++){
              propertyNode = Node.getNextSibling(propertyNode);
              // Like the first value, each later value is read from the element's first child.
              values[i+1] = Node.getData(Node.getFirstChild(propertyNode));
           }
           return values;
        }
        else
           return new String[0];
     }
     else
        return new String[0];
  }
  
  /**
   * set property's values
   * @param <category> - specify the category name
   * @param <property> - specify the property name
   * @param <value> - specify <string[]> to be set to the specific property 
   * @return - return 
   *          true - if set the values succeeded
   *          false - otherwise
   */
  public static boolean setProperty(String category, String property, String[] value) {
    
     return update.setProperty(category, property, value);
    
  }
  
  /**
   * add property to a specific category
   * @param <category> - specify the category name
   * @param <name> - specify the name for the added property
   * @param <value> - specify the value to be stored in the added property
   * @return 
   *          true - if storing the property succeeded
   *          false - otherwise
   */
  public synchronized static boolean addProperty(String category, String name, String value) {
     
     return update.addProperty(category, name, value);
        
  }
  
  /**
   * delete a property from a specific category
   * @param <category> - specify the category name
   * @param <name> - specify the name of the deleted property
   * @return - true - if deleting the property succeeded
   *          false - if deleting failed
   */
  public synchronized static boolean deleteProperty(String category, String name) {
     
     return update.deleteProperty(category, name);
      
  }
  
  /**
   * return all properties' names in a specific category
   * @param <category> - specify the category name
   * @return <string[]> - an array that contains all properties' names  
   *                      return <string[](0)> if there is no properties in the category    
   */
  public static String[] getPropertiesNames(String category) {
     // Unlike the other lookups, this path has no leading "?". If the category is missing, the
     // node is not checked before its children are counted.
     int categoryRoot = Find.firstMatch(root, "<security><" + category + ">");
     String[] propertyNames = new String[Node.getNumChildren(categoryRoot)];
     if (propertyNames.length == 0)
        return propertyNames;
     int property = Node.getFirstChild(categoryRoot);
     propertyNames[0] = getPropertyName(property);

     // Each direct child of the category adds one name. Each name is built by getPropertyName,
     // which follows first children only, so each entry reflects one branch.
     for (int i = 0; i < propertyNames.length - 1; i++){
        property = Node.getNextSibling(property);
        propertyNames[i+1] = getPropertyName(property);
     }
     
     return propertyNames;
  }
  
  // Builds the dotted name by descending until the node whose first child is of type 16
  private static String getPropertyName(int propertyNode){
     // The descent stops at the first node whose first child has type 16, so "a" containing "b"
     // containing the string elements yields "a.b".
     String name = Node.getName(propertyNode);
     int propertyNodeCounter = Node.getFirstChild(propertyNode);
     while (propertyNodeCounter > 0) {
        if (Node.getType(Node.getFirstChild(propertyNodeCounter)) != 16)
        {
            name += ".";
            name += Node.getName(propertyNodeCounter);
            propertyNodeCounter = Node.getFirstChild(propertyNodeCounter);
        } 
        else
           propertyNodeCounter = -1;
     }  
     return name;
  }
  
  
  /**
   * This overload and the one in UpdateProperties write the same root to the same file. The writes
   * in this file go through the UpdateProperties version.
   */
  private synchronized static void saveToFile() throws XMLException {
     Node.writeToFile(root, root, loadedPropertiesFileName, 1);
     
      
   }
  
   public static String getProperty(String category, String property, String defaultValue) {
      String propertyValue = getProperty(category, property);
      return (propertyValue == null) ? defaultValue : propertyValue; 
   }
   
   static class UpdateProperties {
      
      /**
       * Every update first reloads the file into the shared root, so changes written to the file
       * by other processes are picked up before editing. All updates lock the same instance.
       */
      private boolean setProperty(String category, String property, String value) {
         synchronized (this) {
            root = getXMLRoot();            
            int categoryNode = Find.firstMatch(root, "?<security><" + category + ">");
            if (categoryNode > 0) {
               int propertyNode = Find.firstMatch(categoryNode, "?" + getTagFromProperty(property) + "<string>");        
               if (propertyNode > 0) {
                  Node.setData(Node.getFirstChild(propertyNode), value);
                  try {
                     saveToFile();
                     return true;
                  } catch (XMLException xmlException) {
                     return false;
                  }
               }
               else
                  return false;
            }
            else
               return false;
         }
      }   
      
      private boolean setProperty(String category, String property, String[] value) {
         synchronized (this) {
            root = getXMLRoot();
            int categoryNode = Find.firstMatch(root, "?<security><" + category + ">");
            if (categoryNode > 0) {
               // The path has no "<string>" suffix, so the node found is the property element
               // itself. All of its children are removed, and then one string element is added per
               // value.
               int propertyNode = Find.firstMatch(categoryNode, "?" + getTagFromProperty(property));
               if (propertyNode > 0) {
                  Node.delete(Node.getFirstChild(propertyNode), Node.getLastChild(propertyNode));
                  for (int i = 0; i < value.length; i++){
                     // Null and empty values are dropped. If the array holds only such values, the
                     // property is left with no string elements, and getProperty on it then
                     // returns null.
                     if ((value[i] != null) && (!value[i].equals("")))   
                        document.createTextElement("string", value[i], propertyNode);
                  }
                  try {
                     saveToFile();
                     return true;
                  } catch (XMLException xmlException) {
                     return false;
                  }
               }
               else
                  return false;
            }
            else
               return false;
         }
             
      }
      
      private boolean addProperty(String category, String name, String value) {
         synchronized (this) {
            root = getXMLRoot();            
            int categoryNode = Find.firstMatch(root, "?<security><" + category + ">");
            if (categoryNode > 0) {
               // A property that already exists is not overwritten; the call returns false and the
               // file is not changed.
               if (Find.firstMatch(categoryNode, "?" + getTagFromProperty(name)) > 0)
                  return false;
               else {
                  StringTokenizer tokenizer = new StringTokenizer(name, ".");
                     // Each token of the dotted name becomes one nested element. The first is
                     // created under the category, and each later one under the element just made.
                     int node = 0;
                     while (tokenizer.hasMoreElements()) {
                        String tag = tokenizer.nextToken();
                        if (node == 0)
                           node = document.createElement(tag, categoryNode);
                        else
                           node = document.createElement(tag, node);
                     }
                     document.createTextElement("string", value, node);
                  try {
                     saveToFile();
                     return true;
                  } catch (XMLException xmlException) {
                     return false;
                  }
               }
            }
            else
               return false;
         }
      }
      
      private synchronized boolean deleteProperty(String category, String name) {
         synchronized (this) {
            root = getXMLRoot();            
            // Here too the category path has no leading "?", unlike setProperty and addProperty.
            int categoryRoot = Find.firstMatch(root, "<security><" + category + ">");
            if (categoryRoot > 0) {
               
               StringTokenizer tokenizer = new StringTokenizer(name, ".");
               int noOfOccurances = tokenizer.countTokens();
               // A missing property is not an error. The file is still saved and true is returned.
               int node = Find.firstMatch(categoryRoot,  "?" + getTagFromProperty(name));
               if (node > 0) {
                  // The loop climbs back to the first segment of the path. For "a.b.c" it moves up
                  // two parents from the c element, and the top "a" element is deleted with the
                  // whole subtree beneath it.
                  for (int i = 0; i < noOfOccurances-1; i++){
                     node = Node.getParent(node);
                  }
                  Node.delete(node);
               }
               try {
                  saveToFile();
                  return true;
               }catch (XMLException xmlException) {
                  return false;
               }
            }
            else
               return false;
         }
      }
      
      private void saveToFile() throws XMLException {
         root = root;
         Node.writeToFile(root, root, loadedPropertiesFileName, 1);
         
          
      } 
      
      // Reloads the properties file; keeps the previous root if loading fails
      private int getXMLRoot() {
         // A failed reload is ignored and the previous root is kept. If the last successful load
         // is stale, the edit is applied to that stale tree and written over the file.
         try {
            root = document.load(loadedPropertiesFileName);
         } catch (XMLException xmlException) {}
         return root;
      }
               
   }
}

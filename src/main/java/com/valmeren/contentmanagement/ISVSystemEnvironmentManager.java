package com.valmeren.contentmanagement;

import com.valmeren.util.system.EIBProperties;
import com.valmeren.util.system.Native;
import com.valmeren.util.system.win32.WindowsRegistry;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ISVSystemEnvironmentManager extends ISVContentManager
{
  private final String SYSTEM_KEY = "HKEY_LOCAL_MACHINE";
  // Location of Environment variables in the Windows registry.
  private final String SYSTEM_SUBKEY = "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
  private ISVPackage isvPackage = null;
  static Document document = null;
  private int logSysEnvNode;
  private final String OS_NAME = System.getProperty("os.name").toLowerCase();
  private char environmentDelimiter;

  public void load(ISVPackage isvPackage, int systemEnvNode, int logContentItem) throws Exception
  {
    int isvpXML = 0;
    this.isvPackage = isvPackage;
    if (systemEnvNode <= 0) { return; }
    isvpXML = Node.duplicate(isvPackage.getisvpXML());
    if (isvpXML <= 0) { throw new Exception("Couldn't read the ISVP XML while processing Environment variables"); }
    if(OS_NAME.charAt(0) == 'l') //check if Linux
    {
        environmentDelimiter = ':';
    }
    else if(OS_NAME.charAt(0) == 'w') // check if Windows
    {
        environmentDelimiter = ';';
    }
    document = Node.getDocument(logContentItem);

    String componentName = Node.getAttribute(Node.getParent(systemEnvNode), "id", "").trim();
    int promptsNode = 0;

    if (componentName != "")
    {
            promptsNode = Find.firstMatch(isvpXML, new StringBuffer().append("?<promptset><prompts componentid=\"").append(componentName).append("\">").toString());
            if (promptsNode <= 0)
            {
                promptsNode = Find.firstMatch(isvpXML, "?<promptset>");
            }
    }
    else
    {
            promptsNode = Find.firstMatch(isvpXML, "?<promptset>");
    }

    //Get the number of prompts within a promptset.
    Node.getNumChildren(promptsNode);
    String keyName = null;
    String keyValue = null;
    String refinedkeyValue = null;
    boolean updated = false;
    int logVariable = 0;
    Hashtable keyValuePairs = null;
    if(OS_NAME.charAt(0) == 'l')
    {
        keyValuePairs = new Hashtable(5); // 5 is the initial capacity.
    }

    for (int child = Node.getFirstChild(systemEnvNode); child > 0; child = Node.getNextSibling(child))
    {
        keyName = Node.getAttribute(child, "name", null);
        keyValue = Node.getAttribute(child, "value", null);
        if(OS_NAME.charAt(0) == 'l')
        {
            keyValue = keyValue.replace('\\','/');
            keyValue = keyValue.replace(';',':');
        }
        else if(OS_NAME.charAt(0) == 'w')
        {
            keyValue = keyValue.replace('/','\\');
            keyValue = keyValue.replace(':',';');
        }
        try
        {
            refinedkeyValue = prependOrReplace(keyValue, promptsNode);
        }
        catch (Exception e)
        {
            throw new Exception(new StringBuffer().append(keyValue).append(" is not a proper value for ").append(keyName).append(".\n").append(e.getMessage()).toString());
        }

        switch(OS_NAME.charAt(0))
        {
            case 'l':
                keyValuePairs.put(new String(keyName), new String(refinedkeyValue));
                // Log the variable in case we have to revert.
                logVariable = document.createElement("variable", logContentItem);
                Node.setAttribute(logVariable, "key", keyName);
                Node.setAttribute(logVariable, "value", refinedkeyValue);
            break;
            case 'w':
                    if(refinedkeyValue.length() > 0 && refinedkeyValue.charAt(0) == environmentDelimiter)
                    {
                        refinedkeyValue = refinedkeyValue.substring(1);
                    }
                    if (!refinedkeyValue.endsWith((new Character(environmentDelimiter)).toString()) )
                        refinedkeyValue = new StringBuffer(refinedkeyValue).append(environmentDelimiter).toString();

                    updated = (new UpdateWindowsEnvironment()).setEnvironment(keyName, refinedkeyValue);
                     //Log the variable in case we have to revert.
                    if(updated)
                    {
                        logVariable = document.createElement("variable", logContentItem);
                        Node.setAttribute(logVariable, "key", keyName);
                        Node.setAttribute(logVariable, "value", refinedkeyValue);
                    }
                break;
            default:
        }
    }
    if(OS_NAME.charAt(0) == 'l')
    {
        new UpdateLinuxEnvironment().setEnvironment(keyValuePairs);
        keyValuePairs.clear();  // Zero the size of the hashtable.
    }

  }

  /**
   *  Method refines the variable definition to a fully qualified one.
   *  Returns the refined string; an empty string if nothing could be resolved.
   */
  private String prependOrReplace(String queryString, int promptsNode) throws Exception
  {
    String modifiedValue = "";

    if (promptsNode > 0)
    {
      StringTokenizer tokens = new StringTokenizer(queryString, new Character(environmentDelimiter).toString());
      String nextToken = null;
      String directory = null;

      while (tokens.hasMoreTokens())
      {
        nextToken = tokens.nextToken().trim();
        if (nextToken.equals(""))
        {
          continue;
        }
        if (nextToken.charAt(0) == FILE_SEPARATOR.charAt(0)) // if it starts with a file separator.
        {
          nextToken = nextToken.substring(1).toLowerCase(); // remove the separator and convert to lower case.
        }

        if (nextToken.indexOf("prompt") >= 0)
        {
          String promptID = "";
          try
          {
                    promptID = nextToken.substring(0, nextToken.indexOf(FILE_SEPARATOR)); // get the prompt str
          }
          catch(StringIndexOutOfBoundsException sob)
          {
                    if( nextToken.endsWith(FILE_SEPARATOR) )// if we have a trailing backslash, just remove the slash and proceed.
                    {
                        promptID = nextToken.substring(0 , nextToken.length()-1);
                    }
                    else
                    {
                        promptID = nextToken;
                    }
          }

          directory = getValueForPrompt(promptsNode, promptID);

          if ("".equals(directory) )
          {
                    throw new Exception(new StringBuffer().append("Value not found for ").append(promptID).toString());
          }

          try // now that we have the required directory, get rest of the str
          {
                    if ( ! directory.endsWith("\\") )
                    {
                        nextToken = nextToken.substring( nextToken.indexOf(FILE_SEPARATOR) );
                    }
                    else
                    {
                        nextToken = nextToken.substring( nextToken.indexOf(FILE_SEPARATOR) + 1);
                    }
          }
          catch(StringIndexOutOfBoundsException sob)
          {
                    nextToken = "";
          }

          if (modifiedValue.endsWith(new Character(environmentDelimiter).toString()))
          {
                    modifiedValue = new StringBuffer(modifiedValue).append(directory).append(nextToken).toString();
          }
          else
          {
                    modifiedValue = new StringBuffer(modifiedValue).append(environmentDelimiter).append(directory).append(nextToken).toString();
          }
        }
        else
        {
          directory = "";
          if (nextToken.indexOf("cordys_install_dir") >= 0)
          {
                    directory = EIBProperties.getInstallDir();
          }
          else if (nextToken.indexOf("cordys_web_dir") >= 0)
          {
                    directory = EIBProperties.getWebDir();
          }

          if (!"".equals(directory) && directory.endsWith(FILE_SEPARATOR) == false) // get rest of the string.
          {
                    nextToken = nextToken.substring(nextToken.indexOf(FILE_SEPARATOR));
          }
          else if (!"".equals(directory) && directory.endsWith(FILE_SEPARATOR))
          {
                    nextToken = nextToken.substring(nextToken.indexOf(FILE_SEPARATOR) + 1);
          }

          if (directory != null && "".equals(directory) == false)
          {
                    if (modifiedValue.endsWith(new Character(environmentDelimiter).toString()) == true)
                    {
                        modifiedValue = new StringBuffer(modifiedValue).append(directory).append(nextToken).toString();
                    }
                    else
                    {
                        modifiedValue = new StringBuffer(modifiedValue).append(environmentDelimiter).append(directory).append(nextToken).toString();
                    }
          }
        }
      }
    }
    else
    {
      String installDir = EIBProperties.getInstallDir();
      if (installDir.endsWith(FILE_SEPARATOR) == false)
      {
        installDir = new StringBuffer(installDir).append(FILE_SEPARATOR).toString();
      }
      StringTokenizer tokens = new StringTokenizer(queryString, new Character(environmentDelimiter).toString());
      String nextToken = null;
      while (tokens.hasMoreTokens())
      {
        nextToken = tokens.nextToken();
        if (!"".equals(nextToken.trim()))
        {
                if (nextToken.charAt(0) == FILE_SEPARATOR.charAt(0))
                {
                    nextToken = nextToken.substring(1);
                }
                if (nextToken.indexOf("cordys_")==0)
                {
                    nextToken = nextToken.substring( nextToken.indexOf(FILE_SEPARATOR) + 1 );
                }
                modifiedValue = new StringBuffer(modifiedValue).append(installDir).append(nextToken.trim()).append(environmentDelimiter).toString();
        }
      }
    }
    return modifiedValue.trim();
  }

  private String getValueForPrompt(int promptsNode, String promptID)
  {
    if ((promptID == null) || (promptID.trim() == ""))
    {
      return "";
    }

    if (Node.getName(promptsNode).equalsIgnoreCase("promptset"))
    {
            promptsNode = Node.getFirstChild(promptsNode);
    }

    String name = null;

    for (int child = Node.getFirstChild(promptsNode); child > 0; child = Node.getNextSibling(child))
    {
            name = Node.getAttribute(child, "id", "");
            if (promptID.equalsIgnoreCase(name))
            {
                return Node.getAttribute(child, "value", "");
            }
    }
    return "";
  }

  public void unload(ISVPackage isvPackage, int systemEnvNode,int logcontentItem) throws Exception
  {
    if ( OS_NAME.indexOf("linux")  >= 0 )
    {
    this.isvPackage = isvPackage;
    if(logcontentItem > 0)
    {
            String key = "";
            String value = "";
            UpdateLinuxEnvironment envManager = new UpdateLinuxEnvironment();

            for (int variable = Node.getFirstChild(Node.duplicate(logcontentItem)); variable > 0; variable =  Node.getNextSibling(variable))
            {
                key = Node.getAttribute(variable, "key", "");
                value = Node.getAttribute(variable, "value", "");
                if(key.equalsIgnoreCase("classpath"))
                {
                    envManager.resetEnvironment(key, value);
                }
            }
    }

    new UpdateLinuxEnvironment().resetEnvironment("","");
    }
    else if ( OS_NAME.indexOf("windows") >= 0 )
    {
            if (logcontentItem <= 0) { return; }

            String key = "";
            String value = "";
            UpdateWindowsEnvironment envManager = new UpdateWindowsEnvironment();

            for (int variable = Node.getFirstChild(Node.duplicate(logcontentItem)); variable > 0; variable =  Node.getNextSibling(variable))
            {
                    key = Node.getAttribute(variable, "key", "");
                    value = Node.getAttribute(variable, "value", "");
                    if( "".equals(key) ||  "".equals(value) )
                    {
                        continue;
                    }
                    envManager.resetEnvironment(key, value);
            }
    }
  }

  /*
  *   This method is meant to revert any changes in the classpath or ntpath
  *   environment variables, incase of failure during deployment.
  */
  public void rollback(String systemEnvXML)
  {
    if ("".equals(systemEnvXML) ) { return; }
    try
    {
      if (document == null)
      {
        document = new Document();
      }
      int logNode = document.parseString(systemEnvXML);
      unload(isvPackage, logNode, logNode);
    }
    catch (Exception exception)
    {
      if (isvpLogger.isErrorEnabled())
      {
        isvpLogger.error(new StringBuffer().append("Exception during rollBack \n").append(exception.toString()).toString(),exception);
      }
    }
  }

  class UpdateWindowsEnvironment
  {
    public boolean setEnvironment(String keyName, String value)
    {
      String curSystemValue = null;
      WindowsRegistry registry = new WindowsRegistry();
      boolean isClassPath = false;

      try
      {
        if (keyName.equalsIgnoreCase("classpath"))
        {
                isClassPath = true;
        }
        if ( !isClassPath )
        {
                curSystemValue = registry.getenv(SYSTEM_KEY, SYSTEM_SUBKEY, keyName);
        }
        String newSystemValue = null;
        if (curSystemValue != null)
        {
                if (curSystemValue.indexOf(value) >= 0) { return false; }
                newSystemValue = new StringBuffer(value).append(curSystemValue).toString();
        }
        else
        {
                newSystemValue = value;
        }

        if (newSystemValue == null)
        {
                return false;
        }

        if (isClassPath)
        {
                return Native.addToClassPath(value, true);
        }
        else
        {
                registry.putEnv(SYSTEM_KEY, SYSTEM_SUBKEY, keyName, newSystemValue);
        }
      }
      catch (Exception exception)
      {
        if (isvpLogger.isErrorEnabled())
        {
                isvpLogger.error("Failed During updating classpath values in registry ", exception);
        }
        return false;
      }
      return true;
    }

    /*
     * the following method reverts a particular variable definition. Any user-defined definitions
     * are retained as it is.
     */
    public boolean resetEnvironment(String keyName, String value)
    {
      String curSystemValue = null;
      WindowsRegistry registry = new WindowsRegistry();
      boolean isClassPath = false;

      try
      {
        if (keyName.equalsIgnoreCase("classpath"))
        {
                isClassPath = true;
        }
        curSystemValue = registry.getenv(SYSTEM_KEY, SYSTEM_SUBKEY, keyName);

        if( isClassPath && Native.removeFromClassPath(value) )
        {
                return true;    // no need of the code below.
        }

        int index = -1; // index to begin removal of value from curSystemValue
        index = curSystemValue.indexOf(value);
        String resetValue = "";
        if ( index >= 0 )
        {
                // we need to remove this 'value' from 'curSystemValue'
                int beginIndex = index;
                int endIndex = index + value.length();

                if ( beginIndex > 0)
                {
                    resetValue = new StringBuffer().append( curSystemValue.substring(0, beginIndex )).append( curSystemValue.substring( endIndex, curSystemValue.length())).toString();
                }
                else
                {
                    resetValue = curSystemValue.substring( endIndex, curSystemValue.length());
                }
                registry.putEnv(SYSTEM_KEY, SYSTEM_SUBKEY, keyName, resetValue);
        }
      }
      catch (Exception exception)
      {
        if (isvpLogger.isErrorEnabled())
        {
                isvpLogger.error(new StringBuffer().append(" Failed during updating ").append(keyName).append(" value in registry ").toString(), exception);
        }
        return false;
      }
      return true;
    }
  }

  class UpdateLinuxEnvironment
  {
    String isvpackageName;  // The file name of the package, including the '.isvp' extension

    UpdateLinuxEnvironment()
    {
      isvpackageName = isvPackage.getisvpZipFile().getName();
    }

    public void setEnvironment(Hashtable keyValuePairs) throws IOException, Exception
    {

      // If no variable defined, just return
      if(keyValuePairs == null) { return; }

      /**
       * The following method appends the $value to an evironment variable, if it exists.
       * Else defines it with the $value.
       *
       * fileName is the name of the file and line is the actual line that needs to be added
       * to the file. This would be appended to wcpenv.sh file in
       * <cordys_install_dir>/WCP/bin. This need to append $value only to an existing variable
       * with that name, else it should define it if it does not exist.
       */

      PrintWriter writer = null;
      String temp = null;
      String keyName = null;
      String value = null;
      String fileName = new StringBuffer().append(EIBProperties.getInstallDir()).append("/WCP/bin/wcpenv.sh").toString();

      try
      {
        for(Enumeration enums = keyValuePairs.keys(); enums.hasMoreElements();)
        {
                keyName = (String)enums.nextElement();
                if( keyValuePairs.containsKey(keyName) )
                {
                    value = (String)keyValuePairs.get(keyName);
                    value = value.replace('\\','/');

                    if ( value.endsWith(":") )
                    {
                        value = value.substring(0 , value.lastIndexOf(':'));
                    }
                   if( keyName.equalsIgnoreCase("classpath") )
                   {
                      if( ! Native.addToClassPath(value, true))
                      {
                        if (writer != null)
                        {
                            writer.println(new StringBuffer("# End ").append(isvpackageName.substring(0,isvpackageName.indexOf(".isvp"))).append(" Environment Variable Section").toString());
                        }
                        throw new Exception("Failed to update bcp.classpath. Restart Cordys Monitor service and try again.");
                      }
                   }
                   else
                   {
                        if(writer == null)
                        {
                            //Considering the following line-outputs(note that we refer to
                            //isvpackagename here as $isvpackageName The abbreviation var means a variable)
                           //# Begin $isvpackageName Environment Variable Section
                           //# Do not edit this section manually.
                           //
                           //# var 1 : $key=$value:`echo $key`
                           //if [ -z "`echo $key`" ]
                           //then
                           //key=$value
                           //else
                           //key=$value:`echo $key`
                           //fi
                           //export key
                           //# End $isvpackageName Environment Variable Section
                            writer = initializeWriter(writer, fileName);
                        }

                      temp = new StringBuffer("# var 1 : ").append(keyName).append("=").append(value).append(":`echo $").append(keyName).append("`").toString();
                      writer.println(temp);
                      writer.println(new StringBuffer("if [ -z \"`echo $").append(keyName).append("`\" ]").toString());
                      writer.println("then");
                      writer.println(new StringBuffer(keyName).append("=").append(value).toString());
                      writer.println("else");
                      writer.println(new StringBuffer(keyName).append("=").append(value).append(":`echo $").append(keyName).append("`").toString());
                      writer.println("fi");
                      writer.println(new StringBuffer("export ").append(keyName));
                      writer.println();
                    }
                }
        }
        if (writer != null)
        {
           writer.println(new StringBuffer("# End ").append(isvpackageName.substring(0,isvpackageName.indexOf(".isvp"))).append(" Environment Variable Section").toString());
           writer.println();
        }
      }
      finally
      {
            if(writer != null)
            {
                writer.close();  // calls flush()
            }
      }
    }

    private PrintWriter initializeWriter(PrintWriter writer, String fileName) throws IOException
    {
        //The following function initializes the file write handler and
        //writes the comment lines about the environment variable section.

        writer = new PrintWriter(new FileWriter(fileName, true));
        writer.println();
        writer.println(new StringBuffer("# Begin ").append(isvpackageName.substring(0,isvpackageName.indexOf(".isvp"))).append(" Environment Variable Section").toString());
        writer.println("# Do not edit this section manually.");
        return writer;
    }

    private void modifyFile(String fileName) throws IOException
    {
          // we shall select the lines which start after the following string.
          String startLine = new StringBuffer("# Begin ").append(isvpackageName.substring(0,isvpackageName.indexOf(".isvp"))).append(" Environment Variable Section").toString();
          String endLine = new StringBuffer("# End ").append(isvpackageName.substring(0,isvpackageName.indexOf(".isvp"))).append(" Environment Variable Section").toString();

          BufferedReader reader = null;
          FileOutputStream fos = null;
          String curLine = null;
          boolean inSection = false;

          try{
          reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
          curLine = reader.readLine();
          StringBuffer buffer = new StringBuffer();

          while (curLine != null){
            if( curLine.equals(startLine))
            {
                //dont print the line, as its start of our section
                // and set flag to remove variables till the end line.
                inSection = true;
                curLine = reader.readLine();
                continue;
            }

            if( curLine.equals(endLine))
            {
                //dont print the line, as its end of our section
                //set the flag to false, coz not in section now. Take next line and proceed.
                inSection = false;
                curLine = reader.readLine();
                continue;
            }
            if( inSection == false)
            {
                // we are not in our section
                // so append the current line to buffer.
                buffer.append(curLine);
                buffer.append("\n");   //add a delimiter at every line
            }
        //move to next line.
        curLine = reader.readLine();
      }
      reader.close();
      fos = new FileOutputStream(fileName);
      // write modified file back to output stream.
      fos.write(buffer.toString().getBytes());
      }
      finally
      {
          try{
          reader.close();
          fos.close();
          }
          catch(Exception ex)
          {
              // Give up
          }
      }
    }

    public void resetEnvironment(String key, String value) throws IOException{
        boolean isRemoved = false;

        if( key.equalsIgnoreCase("classpath") )
        {
            isRemoved = Native.removeFromClassPath(value);
        }

        if( ! isRemoved )
        {
            modifyFile(new StringBuffer().append(EIBProperties.getInstallDir()).append("/WCP/bin/wcpenv.sh").toString());
        }
    }
  }
}

package com.valmeren.tools.ldap.migrate;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class LDIFImport
{
    
    /**
     * 389 is the default port, used when -p is not given on the command line.
     */
    int iPort = 389;
    String sLoginDN = null;
    String sLoginPassword = null;
    String sLDAPServer = null;
    String sLDIFFile = null;
    String sRootDN = null;
    String sLogFile = null;
    //Variables for the function "getOption"
    /*
     * The list of option letters which are recognized by the program.
     * Every option takes an argument.
     */

    private String  sOptions = "blLhpuP";

    /**
     * The index in the ARGV-elements of the next argument to be scanned.
     */

    private int iOptindex = 0;

    /**
     * When `getOption' finds an option, its argument value is
     * stored in the variable `sOptarg'.
     */
    private String sOptarg = null;
    public static final String LDAPUSAGEMESSAGE = "Usage is: java LDIFImport" +
                                            " -h LDAPHost -p LDAPPort " +
                                            "-u UserDN -P password " +
                                            "-b baseDN -l LDIfFileLocation " +
                                            "[-L LogFile]";

    LDAPConnection oConnection = null;
     
    /**
     * This is used by main for command-line arguments; the fields are filled in by LDAPInit.
     */
    LDIFImport()
    {
    }
    /** 
     * Constructor
     * @param sLDAPServer
     * @param iPort
     * @param sLoginDN
     * @param sLoginPassword
     * @param sRootDN
     * @param sLDIFFile
     * @param sLogFile
     */
    public LDIFImport(String sLDAPServer,int iPort , String sLoginDN , 
    String sLoginPassword , String sRootDN,String sLDIFFile,String sLogFile)
    {
      
        this.iPort = iPort;
        this.sLDAPServer = sLDAPServer;
        this.sLoginDN = sLoginDN;
        this.sLoginPassword = sLoginPassword;
        this.sRootDN = sRootDN;
        this.sLDIFFile = sLDIFFile;
        // The log file is a static setting on CARSLogger, so it applies to every instance in the
        // process.
        CARSLogger.carslogFile = sLogFile;
       
    }
    /**
     * This method is used to import the entries of the LDIF file into the LDAP server.
     * 
    **/
    
    
    public void ldifImport() throws IOException, LDAPException
    {
        LDIFParser oLDIFParser = null;
        
        try
        {
            oLDIFParser = new LDIFParser(getLDAPConnection());
            oLDIFParser.setBaseDN(sRootDN);
            FileInputStream fis = new FileInputStream(sLDIFFile);
            oLDIFParser.importLDIF(fis);
           
     
        }
        catch(IOException ioe)
        {
            CARSLogger.logToLogFile(ioe);
            throw ioe;
        }
        catch(LDAPException le)
        {
            throw le;
        }
        catch(Exception e)
        {
            CARSLogger.logToLogFile(e);
            throw new RuntimeException(e);
        }
       
       // The message is static and is overwritten on every import.
       if(oLDIFParser.isSuccessfull)
            message = "All Entries are imported Successfully";
        else
        {
            // The count comes from static counters on LDIFParser, so it covers every entry created
            // or modified since those counters were last reset, not just this file.
            int nomberOFEntries = LDIFParser.iCreatedEntries+LDIFParser.iModifiedEntries;
            message = nomberOFEntries+" Entries are imported"+" "+"Successfully";
        }
     
        
    }
    /**
     * This method used to get the LDAPConnection  with the
     * server.
     * @return LDAPConnection object
     * @throws LDAPException if connecting or binding fails.
     */

    private LDAPConnection getLDAPConnection() throws LDAPException
    {
         // The connection is created and bound only once per instance, and later calls reuse it.
         // If the bind throws, the field already holds the unbound connection.
         if(oConnection == null)
         {
            try
            {
               oConnection = new LDAPConnection();
               oConnection.connect(sLDAPServer, iPort);
               // bind with LDAP protocol version 3
               oConnection.bind(3 , sLoginDN,
                    sLoginPassword.getBytes("UTF8"));
            }
            catch (LDAPException le)
            {
               // The LDAP error is logged together with its result code, then rethrown so the
               // caller can stop.
               CARSLogger.logToLogFile(new CARSException(le.getMessage(), le.getResultCode()));
               throw le;
            }
            catch (UnsupportedEncodingException uee) {
               CARSLogger.logToLogFile(uee);
            }
         }

         return oConnection;
    }
    /**
     * This used by the command line option in which if there are insufficient
     * parameters than this function prints the error.
     * @param args the command line arguments
     */
    private void LDAPInit(String[] args)
    {

        // Option letter returned by getOption.
        int i = 0;
        String server = null;

        while ((i = getOption(sOptions, args)) != 0)
        {
            try
            {
               switch (i)
               {
               //ldap host name
                case 'h':
                    sLDAPServer = sOptarg;
                    break;
                //dn of user
                case 'u':
                    sLoginDN = sOptarg;
                    break;
                //port number
                case 'p':
                    iPort = Integer.parseInt(sOptarg);
                    break;
                //password
                case 'P':
                    sLoginPassword = sOptarg;
                    break;

                //ldif file location
                case 'l':
                    sLDIFFile = sOptarg;
                    break;
                case 'b':
                    sRootDN = sOptarg;
                    break;
               //log file location
                case 'L':
                    sLogFile = sOptarg;
                    break;

                }
            }
            catch(NumberFormatException nfe)
            {
              // An invalid -p value ends the program with status 0.
              System.out.println("Enter the valid portNumber.");
              System.exit(0);
            }

        }

        // The test needs ".ldif" after at least one character but not at the end. "a.ldif" and
        // "a.ldif.bak" pass, while ".ldif" and "a.txt" are rejected.
        if (sLDIFFile == null || sLDIFFile.equals("")||sLDIFFile.lastIndexOf(".ldif") <= 0)
        {
            System.out.println(LDAPUSAGEMESSAGE);
            System.out.println(
            "Specify  the valid file name with extension 'ldif'.");
            System.exit(0);
        }
       
        if (sLDAPServer == null)
        {
        System.out.println(LDAPUSAGEMESSAGE);
            System.out.println(
            "Specify  the valid LDAPServer name. ");
            System.exit(0);
        }
        if (sLoginDN == null)
        {
        System.out.println(LDAPUSAGEMESSAGE);
            System.out.println("Specify  the valid UserDN. ");
            System.exit(0);
        }
        else if (sLoginDN != null )
        {
          if(sRootDN == null || sRootDN.equals(""))
          {
           // Without -b, the base DN is everything after the first comma of the user DN. For
           // example, "cn=admin,o=org" gives "o=org". A DN with no comma, or one that ends in a
           // comma, exits with the usage text.
           int index = sLoginDN.indexOf(",");
           if(index < 0)
           {
           System.out.println("If UserDN does not contain suffix use -b suffix option "+'\n');
             System.out.println(LDAPUSAGEMESSAGE);
             System.exit(0);
           }
           else  
           sRootDN = sLoginDN.substring(index+1);
           if(sRootDN ==null || sRootDN.equals(""))
           {
             System.out.println("If UserDN does not contain suffix use -b suffix option "+'\n');
             System.out.println(LDAPUSAGEMESSAGE);
             System.exit(0);
           }             
          }
        }
        if (sLoginPassword == null)
        {
        System.out.println(LDAPUSAGEMESSAGE);
            System.out.println("Specify  the valid UserPassword. ");
            System.exit(0);
        }
        // The check runs only if -L was given, and it uses the same rule as the ldif check, with
        // ".log" after the first character.
        if (sLogFile != null && (sLogFile.equals("")||sLogFile.lastIndexOf(".log") <= 0))
        {
            System.out.println(LDAPUSAGEMESSAGE);
            System.out.println(
            "Specify  the valid file name with extension 'log'. ");
           System.exit(0);
        }
        // The default log file is created in the working directory.
        if (sLogFile==null)
        {
            sLogFile = "Cordys_LDIF_Import.log";
        }
        // This must be set before ldifImport so that errors raised during the import go to the
        // chosen log file.
        CARSLogger.carslogFile = sLogFile;
        try{
                ldifImport();
                System.out.println(getStatusOfimportedEntries());
                
            }
        catch(java.io.IOException ioe) 
        {
            ioe.printStackTrace();
        }
        catch(LDAPException le)
        {
            le.printStackTrace();
        }
 }

/**
 * Read next command line option and its argument.
 *
 * @param options The list of acceptable options.
 * If an option is not in the list, the usage message is
 * printed and the program exits.
 *
 * @return option letter, or 0 if completely processed.
 *  
  */
  private int getOption(String options, String[] args)
  {
      char sw = '-';
      try{
            // Options and their values must alternate. An even index means a '-x' token is
            // expected; an odd index is never checked here. For "-h host -p 389" the index goes 0,
            // then 2, then 4, and at 4 the method returns 0 because 4 >= length.
            if (iOptindex % 2 == 0)
            {
                if (iOptindex >= args.length)
                {
                    return 0;
                }
                else if (args[iOptindex].charAt(0) == sw
                                &&
                            (args[iOptindex].length() != 1))
                {                    
		    // A bare "--" is not treated as the end of options. It prints the usage text and
		    // exits.
		    if (args[iOptindex].equals("--"))
                    {
                        System.out.println(LDAPUSAGEMESSAGE);
                        System.exit(0);
                    }
                }
                else
               {
                 System.out.println(LDAPUSAGEMESSAGE);
                 System.exit(0);
               } 
               
           
            }
            // The option letter is returned as an int, so 0 can mark the end. Only the second
            // character is read, so "-hfoo" is taken as 'h'.
            int c = args[iOptindex].charAt(1);

             // A letter outside sOptions prints the usage text and exits with status 0, the same
             // status as a normal run.
             if (options.indexOf(c) < 0)
            {
                System.out.println(LDAPUSAGEMESSAGE);
                System.exit(0);
                
            }
            else
            {
    		// Every option takes the next element as its value. If the last option has no value,
    		// the index error is caught below, and parsing ends as if all arguments were read.
    		sOptarg = args[iOptindex + 1];
 		iOptindex += 2;

            }

            
            return c;
	}
	catch(ArrayIndexOutOfBoundsException ae)
        {
           return 0;
        }
  }



  /**

   * This program let you to import LDIF into cordys, using the parameters -

1.LDAPHost     - Name of the LDAP server machine.

2.portNumber    - Port number of LDAP Server.

3.UserDN      - A valid User DN .

4.Password      - A valid User Password.

5.LDIFLocation   - Location of the LDIF file.


6.BaseDN - Root of the subtree where objects are located in the LDIF. If the
'-b' option is given than use that rootDN.

7.Logfilelocation - Location of Log file default Cordys_LDIF_Import.log
file will be generated in the present directory.

 *
 * @param args
 */
 public static void main(String[] args)
 {
      String sLDAPServer = null;
      String sLoginDN = null;
      String sLoginPassword = null;
      String sRootDN = null;
      String sLDIFFile = null;
      String sLogFile = null;
      if(args.length!= 0)
      {
         // "--Help" is matched ignoring case and only as the first argument.
         if(args[0].equalsIgnoreCase("--Help"))
         {
            System.out.println("-h LDAPServerN "+'\n');
            System.out.println("-p LDAPPort "+'\n');
            System.out.println("-u UserDN "+'\n');
            System.out.println("-P User Password "+'\n');
            System.out.println("-l LDIF file Location "+'\n');
            System.out.println("[-b BaseDN] "+'\n');
            System.out.println("[-L Logfile Location] "+'\n');
            System.out.println(LDAPUSAGEMESSAGE);
            System.exit(0);
         }
         LDIFImport oLE = new LDIFImport();
         oLE.LDAPInit(args);
         
        
      }
      else
      {
       try{
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("Enter LDAPServer Name:");
            sLDAPServer = br.readLine();
            System.out.println("Enter port number:");
            // A non-numeric port is caught by the outer NumberFormatException handler, which
            // exits.
            int iPort = Integer.parseInt(br.readLine());
            System.out.println("Enter userDN :");
            sLoginDN = br.readLine();
            System.out.println("Enter userpassword :");
            sLoginPassword = br.readLine();
            System.out.println("Enter LDIFFile Name:");
            sLDIFFile = br.readLine();
            if (sLDIFFile == null || sLDIFFile.equals("")||sLDIFFile.lastIndexOf(".ldif") <= 0)
            {
                System.out.println("Specify  the valid file name with extension 'ldif' ");
                System.exit(0);
            }

            if (sLDAPServer == null)
            {

               System.out.println("Specify  the valid LDAPServer name.");
               System.exit(0);
            }
            if (sLoginDN == null)
            {
               System.out.println("Specify  the valid UserDN. ");
               System.exit(0);
            }
            else if (sLoginDN != null )
            {
               // Here the base DN is always taken from the user DN, because the interactive path
               // has no prompt for a base DN.
               int index = sLoginDN.indexOf(",");
               if(index < 0)
               {
                  System.out.println("If UserDN does not cotains suffix use -b suffix option "+'\n');
                  System.out.println(LDAPUSAGEMESSAGE);
                  System.exit(0);
               }
               else  
                 sRootDN = sLoginDN.substring(index+1);
               if(sRootDN ==null || sRootDN.equals(""))
               {
                  System.out.println("If UserDN does not cotains suffix use -b suffix option "+'\n');
                  System.out.println(LDAPUSAGEMESSAGE);
                  System.exit(0);
               }             
            
            }
	   
            if (sLoginPassword == null)
            {
                System.out.println("Specify  the valid UserPassword. ");
                System.exit(0);
            }
            // In the interactive path the log file is never prompted for, so it is always the
            // default name, and the ".log" check below always passes.
            if ( sLogFile == null||sLogFile.equals(""))
            {
                sLogFile = "Cordys_LDIF_Import.log";
            }
            if (sLogFile != null && (sLogFile.equals("")||sLogFile.lastIndexOf(".log") <= 0))
            {
                System.out.println("Specify  the valid file name with extension 'log' ");
                System.exit(0);
            }
          LDIFImport oEMI = new LDIFImport(sLDAPServer , iPort, sLoginDN ,sLoginPassword,
                                                   sRootDN, sLDIFFile, sLogFile);

                System.out.println("Staretd importing...........");
       
              try{
                  oEMI.ldifImport();
                  System.out.println(oEMI.getStatusOfimportedEntries());
                  
                  }
              catch(java.io.IOException ioe) 
              {
                   ioe.printStackTrace();
              }
              catch(LDAPException le)
              {
                  le.printStackTrace();
              }
         
         }
         catch(NumberFormatException e)
         {
            System.out.println("Enter the valid port number.");
            System.exit(0);
        }
        catch(java.io.IOException io)
        {
            io.printStackTrace();
        }    
      }  
 }

 /**
  * This is shared by all instances, and getStatusOfimportedEntries returns the latest value.
  */
 public static String message = "";
 public String  getStatusOfimportedEntries()
 {
     return message;
 }
 /**
  * This method is used for import ldap entries based on the
  * className provided.
  * @param className a String, fully qualified name of the class.
  * @throws IOException 
  * @throws LDAPException
  */
  
 public void ldifImport(String className) throws IOException, LDAPException
  {
      LDIFParser oLDIFParser = null;
        
      try
      {
          oLDIFParser = new LDIFParser(getLDAPConnection());
          oLDIFParser.setBaseDN(sRootDN);
          FileInputStream fis = new FileInputStream(sLDIFFile);
          oLDIFParser.importLDIF(fis,className);
            
            
      }
      catch(IOException ioe)
      {
          CARSLogger.logToLogFile(ioe);
          throw ioe;
      }
      catch(LDAPException le)
      {
          throw le;
      }
      catch(Exception e)
      {
          CARSLogger.logToLogFile(e);
          throw new RuntimeException(e);
      }
       
      // The status message is built the same way as in ldifImport().
      if(oLDIFParser.isSuccessfull)
          message = "All Entries are imported Successfully";
      else
      {
          int nomberOFEntries = LDIFParser.iCreatedEntries+LDIFParser.iModifiedEntries;
          message = nomberOFEntries+" Entries are imported"+" "+"Successfully";
      }
     
        
  }
}

package com.valmeren.tools.ldap.migrate;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * This class is an main class of LDIFExport tool. Gets the input from user,
 * performs the validations over the input provided by the user and calls the
 * LDIFParser for the export of LDIF.
 */

public class LDIFExport {

  /**
   * Default LDAP port, used when -p is not given.
   */
  int             iPort          = 389;

  private String  sLoginDN       = null;
  private String  sLoginPassword = null;
  private String  sLDAPServer    = null;
  private String  sLDIFFile      = null;
  private String  sRootDN        = null;
  private String  sLogFile       = null;

  /**
   * Each letter is an option that getOption accepts, and every option takes a value.
   */
  private String  sOptions       = "blLhpuP";
  private int     iOptindex      = 0;
  private String  sOptarg        = null;
  
  public static final String LDAPUSAGEMESSAGE = "Usage is: java " + 
  "LDIFExport -h LDAPHost -p LDAPPort -u UserDN " + 
  "-P password [-b baseDN] -l LDIfFileLocation [-L LogFile]";


  LDAPConnection      oConnection    = null;
  
  /**
   * 2000 is also the lowest value; setMaxSearchResults ignores anything at or below it.
   */
  private int maxSearchResults = 2000;

  /**
   * @param sLDAPServer The LDAP host where the database of interest resides
   * @param iPort The port to be used to connect to an LDAP server
   * @param sLoginDN The distinguished name of the user to be used for binding
   * @param sLoginPassword The credentials to be used for binding
   * @param sRootDN The root's distinguished name
   * @param sLDIFFile The file that should be used for LDIF export
   * @param sLogFile The Log file that should be used for messages
   */
  public LDIFExport(String sLDAPServer, int iPort, String sLoginDN,
      String sLoginPassword, String sRootDN, String sLDIFFile, String sLogFile) {
    super();
    this.iPort = iPort;
    this.sLDAPServer = sLDAPServer;
    this.sLoginDN = sLoginDN;
    this.sLoginPassword = sLoginPassword;
    this.sRootDN = sRootDN;
    this.sLDIFFile = sLDIFFile;
    // The log file goes into a static field, so it affects every instance in the JVM, not just
    // this one.
    CARSLogger.carslogFile = sLogFile;
  }
  
  /**
   * Sets the maximum number of search results that Novell API should return
   * @param maxSearchResults
   */
  public void setMaxSearchResults(int maxSearchResults) {
	  // Values of 2000 or less are ignored without any message, so the limit can only go up from
	  // the default.
	  if (maxSearchResults > 2000) {
		  this.maxSearchResults = maxSearchResults;
	  }
  }
  
  /**
   * Empty Constructor for the class
   */
  LDIFExport() {

  }

  /**
   * 
   * This function invokes the export.
   * 
   */
  public void ldifExport() throws LDAPException, IOException {

    PrintWriter oWriter = null;

    try {
      LDIFParser oLDIFParser = new LDIFParser(getLDAPConnection());
      oLDIFParser.setMaxSearchResults(maxSearchResults);
      
      // The file is opened only after the bind succeeds, so a failed connection leaves no empty
      // output file.
      FileOutputStream fos = new FileOutputStream(sLDIFFile);
      oWriter = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
      
      // The export starts at sRootDN; 2 is passed straight through to the parser.
      oLDIFParser.exportLDIf(oWriter, sRootDN, 2);
    } catch (IOException ioe) {
      CARSLogger.logToLogFile(ioe);
      throw ioe;
    } catch (LDAPException le) {
      CARSLogger.logToLogFile(le);
      throw le;
    } catch (Exception e) {
      CARSLogger.logToLogFile(e);
      throw new RuntimeException(e);
    } 
  }

  /**
   * 
   * This function returns the LDAPConnection back to the caller.
   * 
   * @return Returns a new connection if required
   * @exception com.novell.ldap.LDAPException
   * 
   */
  private LDAPConnection getLDAPConnection() throws LDAPException {
    // Connects and binds only once; later calls reuse the same connection.
    if (oConnection == null) {
      try {
        oConnection = new LDAPConnection();
        oConnection.connect(sLDAPServer, iPort);
        oConnection.bind(LDAPConnection.LDAP_V3, sLoginDN, sLoginPassword
            .getBytes("UTF8"));
      } catch (LDAPException le) {
        throw le;
      } catch (UnsupportedEncodingException uee) {
        // If the encoding is unsupported, the error is only logged and the connection is returned
        // connected but not bound.
        CARSLogger.logToLogFile(uee);
      } 
    }
    return oConnection;
  }

  /**
   * 
   * This function does the following: -Gets the user input -Validates the input
   * -Depending on input calls the export
   * 
   */
  private void LDAPInit(String[] args) {
    int i = 0;
    String server = null;
    // getOption returns 0 when the arguments run out or are malformed, and that ends the loop.
    while ((i = getOption(sOptions, args)) != 0) {

      try {

        switch (i) {

        case 'p':
          iPort = Integer.parseInt(sOptarg);
          break;
        case 'h':
          sLDAPServer = sOptarg;
          break;
        case 'u':
          sLoginDN = sOptarg;
          break;
        case 'l':
          sLDIFFile = sOptarg;
          break;
        case 'b':
          sRootDN = sOptarg;
          break;
        case 'P':
          sLoginPassword = sOptarg;
          break;
        case 'L':
          sLogFile = sOptarg;
          break;

        default:
          break;
        }
      } catch (NumberFormatException nfe) {
    	  System.out.println("Enter the valid port number.");
    	  System.exit(0);
      }
    }

    // lastIndexOf must be above 0, so a name with nothing before ".ldif" is rejected; the
    // extension does not have to come at the end.
    if (sLDIFFile == null || sLDIFFile.equals("")
        || sLDIFFile.lastIndexOf(".ldif") <= 0) {
    	System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
    	System.out.println("Specify  the valid file name with extension 'ldif'.");
    				System.exit(0);
    }

    if (sLDAPServer == null) {
    	System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
    	System.out.println("Specify  the valid LDAPServer name. ");
    	System.exit(0);
    }

    if (sLoginDN == null) {
    	System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
    	System.out.println("Specify  the valid UserDN. ");
    	System.exit(0);
    } else {
      // With no -b, the base DN is everything after the first comma of the user DN, e.g.
      // "cn=admin,o=acme" gives "o=acme".
      if (sLoginDN != null && (sRootDN == null || sRootDN.equals(""))) {
        int index = sLoginDN.indexOf(",");
        if (index < 0) {
        	System.out.println("If UserDN does not cotains suffix use -b suffix option \n");
        	System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
      	  System.exit(0);
        }
        sRootDN = sLoginDN.substring(index + 1);
        if (sRootDN == null || sRootDN.equals("")) {
        	System.out.println("If UserDN does not cotains suffix use -b suffix option \n");
        	System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
            	  System.exit(0);
        }
      }
    }
    if (sLoginPassword == null) {
    	System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
    	System.out.println("Specify  the valid UserPassword. ");
    	System.exit(0);
    }

    // The log name is checked only when -L was given; otherwise the default below is used.
    if (sLogFile != null && (sLogFile.equals("") || sLogFile.lastIndexOf(".log") <= 0)) {
    	System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
    	System.out.println("Specify  the valid file name with extension 'log'. ");
    	System.exit(0);
    }

    if (sLogFile == null)
      sLogFile = "Vendor_LDIF_Export.log";

    CARSLogger.carslogFile = sLogFile;

    System.out.println("Processing...............");
    try {
      ldifExport();

      System.out.println("Successfully completed.");
      
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch (LDAPException le) {
      le.printStackTrace();
    } 
  }

  /**
   * 
   * This is internal function perform internal validations.
   * 
   * @return the option character, or 0 when there are no more options
   */
  private int getOption(String options, String[] args) {
    char sw = '-';
    int c;

    try {
      //Validate the input (Assumes the Options are in Pairs)
      if ((iOptindex % 2) == 0) {
        if (iOptindex >= args.length)
          return (0);

        if (args[iOptindex].charAt(0) != sw || args[iOptindex].length() == 1) {
        	System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
        	System.exit(0);
        }

        if (args[iOptindex].equals("--")) {
        	System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
        	System.exit(0);
        }
      }

      // Only the second character counts, so "-hx" is treated the same as "-h".
      c = args[iOptindex].charAt(1);
      if (options.indexOf(c) < 0) {
    	System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
        System.exit(0);
      } else {
        // The next argument is taken as the value even if it starts with "-".
        sOptarg = args[iOptindex + 1];
        iOptindex = iOptindex + 2;
      }
      return (c);

    } catch (ArrayIndexOutOfBoundsException ae) {
      return 0;

    }

  }

  /**
   * This is the main function. It decides which ininitialization function to
   * call depending on the arguments passed to command line
   * 
   * @param args
   *                   Arguments passed to command line
   */
  public static void main(String[] args) {

    String sLDAPServer = null;
    String sLoginDN = null;
    String sLoginPassword = null;
    String sRootDN = null;
    String sLDIFFile = null;
    String sLogFile = null;

    // if options are passed
    if (args.length != 0) {
      // if help option given, display usage
      if (args[0].equalsIgnoreCase("--Help")) {
        System.out.println("-h LDAPServerN \n");
        System.out.println("-p LDAPPort \n");
        System.out.println("-u UserDN \n");
        System.out.println("-P User Password \n");
        System.out.println("-l LDIF file Location \n");
        System.out.println("[-b BaseDN] \n");
        System.out.println("[-L Logfile Location] \n");
        System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
        System.exit(0);
      }
      // Start Init on LDIFExport
      LDIFExport oLE = new LDIFExport();
      oLE.LDAPInit(args);
      
    } else {
      try {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        System.out.println("Enter LDAPServer Name:");
        sLDAPServer = br.readLine();
        System.out.println("Enter port number:");
        // The port is read before the other fields, so a non-numeric port ends the program before
        // the rest is prompted.
        int iPort = Integer.parseInt(br.readLine());
        System.out.println("Enter userDN:");
        sLoginDN = br.readLine();
        System.out.println("Enter userpassword:");
        sLoginPassword = br.readLine();
        System.out.println("Enter LDIFFile Name:");
        sLDIFFile = br.readLine();

        if (sLDIFFile == null || sLDIFFile.equals("")
            || sLDIFFile.lastIndexOf(".ldif") <= 0) {
          System.out
              .println("Specify  the valid file name with extension 'ldif' ");
          System.exit(0);
        }

        if (sLDAPServer == null) {
          System.out.println("Specify  the valid LDAPServer name.");
          System.exit(0);
        }

        if (sLoginDN == null) {
          System.out.println("Specify  the valid UserDN. ");
          System.exit(0);
        } else {
          if (sLoginDN != null) {
            int index = sLoginDN.indexOf(",");
            if (index < 0) {
              System.out
                  .println("If UserDN does not contain suffix use -b suffix option \n");
              System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
              System.exit(0);
            }
            // The base DN always comes from the user DN here; interactive mode has no way to
            // supply -b.
            sRootDN = sLoginDN.substring(index + 1);
            if (sRootDN == null || sRootDN.equals("")) {
              System.out
                  .println("If UserDN does not contain suffix use -b suffix option \n");
              System.out.println(LDIFExport.LDAPUSAGEMESSAGE);
              System.exit(0);
            }
          }
        }
        if (sLoginPassword == null) {
          System.out.println("Specify  the valid UserPassword. ");
          System.exit(0);
        }

        // The log file is never prompted for, so it always defaults and the extension check below
        // always passes.
        if (sLogFile == null || sLogFile.equals(""))
          sLogFile = "Vendor_LDIF_Export.log";

        if (sLogFile != null
            && (sLogFile.equals("") || sLogFile.lastIndexOf(".log") <= 0)) {
          System.out.println("Specify  the valid file name with extension 'log' ");
          System.exit(0);
        }

        LDIFExport oEMI = new LDIFExport(sLDAPServer, iPort, sLoginDN,
            sLoginPassword, sRootDN, sLDIFFile, sLogFile);

        System.out.println("Processing...............");
        try {

          oEMI.ldifExport();
          System.out.println("Successfully completed.");

        } catch (LDAPException le) {
          le.printStackTrace();
        }
      } catch (NumberFormatException e) {
        System.out.println("Enter The Valied PortNumber");
        System.exit(0);

      } catch (IOException io) {
        io.printStackTrace();
      }

    }
  }

}

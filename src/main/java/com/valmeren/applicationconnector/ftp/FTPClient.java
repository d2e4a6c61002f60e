package com.valmeren.applicationconnector.ftp;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import java.util.Base64;

/** This class provides an interface to use the FTP commands. The various FTP
 * commands that are provided in the class includes
 * ftpConnect, ftpLogin, upload/Append in ASCII/binary format, download in ASCII/binary
 * format, list of files in a directory, delete multiplefiles and log out from ftp server.
 */
public class FTPClient
{

  private static final String DIRECTORY_TAG = "directory"; 
  private static final String FILE_TAG = "file"; 
  
  private static final String DATA_TAG = "data"; 
  private static final String LAST_MODIFIED_ATTRIBUTE = "lastModified";
  private static final String IS_DIRECTORY_ATTRIBUTE = "isDir";
  private static final String DEFAULT_DATA = "";
  
  /** Default value for the Ftp port */
  private int PORT = 21;

  /** Used to obtain the response status from the server */
  private BufferedReader br;

  /** Used to store the commands which need to be sent to the server */
  private PrintWriter pw;
  
  /** Used to accept a socket request from the Ftp server */
  private Socket csock;
  
  /** Used to listen to socket on the client side */
  private ServerSocket listSocket;
  
  /** Used to initiate the outputStream to the Ftp server */
  private OutputStream cos;
  
  /** Stores the value of the server name */
  protected String sServerName;
  
  /** Stores the value of the user name */
  protected String sUserName;
  
  /** Stores the value of the user's password */
  protected String sPassword;
  
  /** Logs the messages in the logger/log file */
  static CordysLogger ftpLogger =	CordysLogger.getCordysLogger("Cordys.Integrator.ApplicationConnector.FTPService");

  /**  
   * Stores the connection settings. An empty user name means an anonymous login.
   * @param sServer     name of the ftp server
   * @param sUser       name of the user to log in with
   * @param sPass       password of the user
   * @param port        ftp port; only used when greater than 0
   */
  
  public FTPClient(String sServer,String sUser,String sPass,int port)
  {
    sServerName = sServer;
    
    // sUser must not be null. An empty user name logs in as "anonymous" with an empty password,
    // ignoring sPass.
    if ( sUser.equals("") )
    {
      sUserName="anonymous";
      sPassword="";
    }
    else
    {
      sUserName = sUser;
      sPassword = sPass;
    }
    
    // Zero or negative values keep the default port 21.
    if ( port > 0 ) PORT = port;
  }

  /**  This method creates a socket to the location of the given server.
   *   Gets the input stream from the server and initializes the output stream to the server
   * @return initially it contains the connected ftp server name and connected message.
   * @exception Exception depending upon the result it returns the error description from the server
   */
  public String ftpConnect() throws Exception
  {
    InputStream cis;
    csock = new Socket(sServerName,PORT);
    cis = csock.getInputStream();
    br = new BufferedReader(new InputStreamReader(cis));
    cos = csock.getOutputStream();
    pw = new PrintWriter(cos,true);

    String message = "";
    boolean nfeOccured = false;
    // Reads the server greeting with the same multi-line rule as sendCommand and returns its last
    // line.
    do {
      message = br.readLine();
      while (message != null && message.equals("")) message = br.readLine();
      if (message == null) throw new IOException("Control connection closed");
      nfeOccured = false;
      try {
        new Integer(message.substring(0,3));
      } catch (Exception nfe) {
            nfeOccured = true;
      }
    } while (nfeOccured || !message.substring(3,4).equals(" "));
    return message;
  }
   
  String systemCommand() throws Exception
  {
  	return this.sendCommand("SYST");
  }
  
  /**  This method is used to login into the given ftp account.The user name and password 
   * is sent to the server to validate
   * @throws Exception mention the reason to the exception in the errored records node
   */
  
  public synchronized String ftpLogin() throws Exception{
    // Sending the user name command to the server
    this.sendCommand("USER " + sUserName);
    // Sending the password command to validate with the server
    return this.sendCommand("PASS " + sPassword);
  }

  /**  This method creates a request for logging out from the ftp account and
   *   closes the PrintWriter and BufferedReader which were initiated during ftpConnect.
   */
  
  public String ftpLogOut() throws Exception
  {
    String ftpMessage;
    ftpMessage = this.sendCommand("quit");
    // Closing the writer and reader closes the control socket's streams. The listener from the
    // last PORT command is closed as well.
    pw.close();
    br.close();
    if (listSocket != null) listSocket.close();
    return ftpMessage;
  }

  /**  
   * This method is used to download the file from the ftp server into the given node as base64 encoded text
   * @param  remoteFile   Specifies the name of the file, which has to be downloaded fromthe ftp server 
   * @param  dataNode     the node to which the encoded file data is appended
   * @return sReturnTxt Returns the status after downloading the file. The string "Transfer complete" will be returned, if the file is downloaded successfully.
   * @throws  Exception depending upon the result it returns the error description from the server   
   */
  
  public synchronized String download(String remoteFile, int dataNode) throws Exception
  {
    // Each transfer listens on a fresh server socket. The previous listener is closed first, so
    // only one is open per client.
    if (listSocket != null) listSocket.close();
    String Cmd = null;
   
    // Use the PORT command to setup a server socket for incoming data
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');
    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    String message =  this.sendCommand(""+tStr);
    
    // Here a 150 reply to PORT also lets the transfer proceed, not only 200.
    if (message.substring(0,3).equals("200") || message.substring(0,3).equals("150"))
    {	
      message = this.sendCommand("RETR "+remoteFile);
      if (message.substring(0,3).equals("150"))
      {
        // Blocks until the server connects back to the announced port after answering RETR with
        // 150.
        Socket s = listSocket.accept();
        // Socket opened for data transfer for binary files
        DataInputStream in = new DataInputStream(s.getInputStream());
        BufferedInputStream bIn = new BufferedInputStream(in);

        Base64.Encoder encoder = Base64.getMimeEncoder();
        Document document = new Document();
        byte[] buf = new byte[1024];
        int len = 0;
      
        int encodedDataNodeValue;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
          // The whole file is held in memory before encoding. The encoded text is about a third
          // larger, and the MIME encoder adds a CRLF after every 76 characters.
          while ((len = bIn.read(buf)) >= 0)
          {
            baos.write(buf, 0, len);
          }
          encodedDataNodeValue = document.createText(encoder.encodeToString(baos.toByteArray()));
          Node.appendToChildren(encodedDataNodeValue,dataNode);
        }
        catch (OutOfMemoryError mem)
        { 
          if(ftpLogger.isErrorEnabled())
            ftpLogger.error(" OutOfMemoryError occured "+mem.getMessage(),mem);
          
          // The error is logged with its stack trace, and a new OutOfMemoryError with a fixed
          // message is thrown.
          throw new OutOfMemoryError(" java.lang.OutOfMemoryError Error ");
        }
        catch(Exception e)
        { 
          if(ftpLogger.isErrorEnabled())
            ftpLogger.error(" OutOfMemoryError occured "+e.getMessage(),e);
          
          throw new Exception(" Exception "+ e);
        }
        finally
        { 
          // Closing bIn also closes the data socket, since closing a socket's input stream closes
          // the socket.
          baos.close();
          bIn.close();
        }

        // After the data connection ends the server sends a completion reply on the control
        // connection. It must be consumed here, or the next command would read it as its own
        // reply. This completion reply is what the method returns.
        boolean nfeOccured = false;
        do {
          message = br.readLine();
          while (message != null && message.equals("")) message = br.readLine();
          if (message == null) throw new IOException("Control connection closed");
          nfeOccured = false;
          try {
            new Integer(message.substring(0,3));
          } catch (Exception nfe) {
                nfeOccured = true;
          }
        } while (nfeOccured || !message.substring(3,4).equals(" "));
      } 
    }
    return message;
  }
  
  /**  
   * This method is used to download the file from the ftp server to a local file
   * @param  remoteFile   Specifies the name of the file, which has to be downloaded fromthe ftp server 
   * @param   targetFile   This to which the FTP file/data has to be saved
   * @return sReturnTxt Returns the status after downloading the file. The string "Transfer complete" will be returned, if the file is downloaded successfully.
   * @throws  Exception depending upon the result it returns the error description from the server   
   */
  
  public synchronized String download(String remoteFile, String targetFile) throws Exception
  {
    if (listSocket != null) listSocket.close();
    String Cmd = null;
    // Use the PORT command to setup a server socket for incoming data
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');
    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    String message = this.sendCommand(""+tStr);
    // Only a 200 reply to PORT starts the transfer; any other reply is returned unchanged.
    if (message.substring(0,3).equals("200"))
    {
      message = this.sendCommand("RETR "+remoteFile);
      if (message.substring(0,3).equals("150"))
      {
        Socket s = listSocket.accept();
        // Socket opened for data transfer for binary files
        DataInputStream in = new DataInputStream(s.getInputStream());
        BufferedInputStream bIn = new BufferedInputStream(in);
        // The target file is truncated, not appended to, and is opened before any data arrives. A
        // transfer that breaks off leaves a partial or empty file.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile,false));
        try {
              int read;
          while ( (read=bIn.read()) != -1)
          {
               out.write(read);
           }
        } catch (Exception e){
        	if(ftpLogger.isErrorEnabled())
        	 ftpLogger.error("exception"+e.getMessage(),e);
        }finally  {
          out.close();
          s.close();
        }
        boolean nfeOccured = false;
        do {
          message = br.readLine();
          while (message != null && message.equals("")) message = br.readLine();
          if (message == null) throw new IOException("Control connection closed");
              nfeOccured = false;
              try {
                  new Integer(message.substring(0,3));
              } catch (Exception nfe) {
                  nfeOccured = true;
              }
        } while (nfeOccured || !message.substring(3,4).equals(" "));
      } 
    }
    return message;
  }
  
  /**  This method is used send the command to the Ftp server and retrieve the status from the server
   * @param cmd Specifies the actual ftp commands which needs to be sent to the server
   * @return Returns the Complete(150) or failure (500) from the Ftp server
   * @throw Exception  depending upon the result it returns the error description from the server 	  	 	
   */
  
  synchronized String sendCommand(String cmd) throws Exception
  {
    String message = "";
    StringBuffer response = new StringBuffer();

    // A CR or LF inside cmd would end the command line early and start a second command on the
    // control connection. This check sits outside the try, so the IllegalArgumentException reaches
    // the caller instead of being turned into a message.
    if (cmd.indexOf('\r') != -1 || cmd.indexOf('\n') != -1)
    {
      throw new IllegalArgumentException("Line breaks are not allowed in an FTP command");
    }

    try {
      // Sends a command from the from the user to the ftp server
      pw.println( cmd );
      boolean nfeOccured = false;
      // A reply ends at the first line that starts with a three-digit code followed by a space.
      // Continuation lines such as "150-...", lines without a code and blank lines are read past,
      // and only the last line is returned. Because of the short-circuit, substring(3,4) is never
      // evaluated for a line whose first three characters are not numeric.
      do {
        message = br.readLine();
        while (message != null && message.equals("")) message = br.readLine();
        // A closed control connection ends the wait with an IOException instead of a
        // NullPointerException on the next substring.
        if (message == null) throw new IOException("Control connection closed");
        nfeOccured = false;
        try {
          new Integer(message.substring(0,3));
        } catch (Exception nfe) {
  	      nfeOccured = true;
        }
      } while (nfeOccured || !message.substring(3,4).equals(" "));
      return message;
    }
    catch (Exception e){  
    	if(ftpLogger.isErrorEnabled())
    	 ftpLogger.error(" exception"+e.getMessage(),e);
    	message = e.toString(); 
    } 
    return message;   
  }
  
   /**  This method sends the PASV command and opens a data socket to the address and port
    *    given in the server's reply.
    * @return the opened data socket
    * @throw Exception  if the reply does not contain a usable address and port
    */

  
  synchronized Socket ftpGetDataSock() throws Exception
  {
    Socket dsock;
    String reply = sendCommand("PASV");
    // The PASV reply must split into at most six comma-separated pieces: four address bytes and
    // two port bytes. The first and last pieces still carry the surrounding text.
    StringTokenizer st = new StringTokenizer(reply, ",");
    String parts[] = new String[6];
    int i = 0;
    while (st.hasMoreElements())
    {
      parts[i] = st.nextToken();
      i++;
    }
    String num[] = new String[3];
    for (int j =0; j < 3; j++)
    {
      // Keeps only the trailing digits of the first piece, which still holds the reply text. For
      // "227 Entering Passive Mode (10" the last three characters are "(10". The '(' becomes an
      // empty string, and the pieces are joined back in order to give "10".
      num[j]=parts[0].substring(parts[0].length()-(j+1),parts[0].length()-j);
      if (!Character.isDigit(num[j].charAt(0))) num[j]="";
    }
    parts[0] =  num[2] + num[1] + num[0];
    String por[] = new String[3];
    for (int k =0; k < 3; k++)
    {
      // The last piece holds the low port byte plus the closing bracket and anything after it.
      // Only its first three characters are examined, and each non-digit becomes an empty string,
      // so "80)." gives "80". "FOOBAR" only pads pieces shorter than three characters and is
      // always dropped, because 'F' is not a digit.
      if ((k+1) <= parts[5].length())
         por[k]=parts[5].substring(k,k+1);
      else
         por[k]="FOOBAR";

      if (!Character.isDigit(por[k].charAt(0))) por[k]="";
    }
    parts[5] = por[0] + por[1] + por[2];
    String ip = parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
    int port = -1;
    try
    {
      // The port is the high byte times 256 plus the low byte. For the pieces 195 and 80 that is
      // 195*256+80 = 50000.
      int big = Integer.parseInt(parts[4]) << 8;
      int small = Integer.parseInt(parts[5]);
      port= big + small;
    }
    catch(NumberFormatException nfe)
    {
      nfe.printStackTrace();
    }
    // ip is built by concatenation and is never null, so only a failed port parse reaches the
    // IOException.
    if (ip != null && port != -1)
    {
      dsock = new Socket(ip, port);
      return dsock;
    }
    else
    {
      throw new IOException();
    }
  }
  
   /**
    * This method uploads the data of the given node to the FTP server
    * @param dataNode contains the data to be uploaded; its "encode" attribute tells whether
    *          the data is base64 encoded (true) and needs to be decoded to binary before uploading.
    * @param remoteFile  name of the remote file on the FTP server where the source file is copied
    * @param  append which indicates if file has to be uploaded in append or overwrite mode.
    * @return message indicates the status of the operation.  
    * @throws Exception mention the reason to the exception in the errored records node       
    */
  
  public String upload(int dataNode, String remoteFile, boolean append) throws Exception
  {
	  // Empty data returns a message without opening a data connection or sending any command.
	  String fileDataStr = Node.getData(dataNode, DEFAULT_DATA); 
	  
	  if(fileDataStr.length() == 0)
	  {
		  	if (ftpLogger.isWarningEnabled())
	        	ftpLogger.warn("No data present in the given data node.");
	        return "No data present in the given data node.";
	  }
	  
	  String encoded = Node.getAttribute(dataNode, "encode", "false");
	
	  // In passive mode the data socket is opened before STOR or APPE, using the address the
	  // server announced in its PASV reply.
	  Socket dsock = ftpGetDataSock();
	  String cmd = append == true?"APPE ":"STOR ";
	  String msg = this.sendCommand(cmd+remoteFile);
	  // 150 and 125 both mean the server is ready to receive on the data connection.
	  if (msg.substring(0,3).equals("150") || msg.substring(0,3).equals("125"))
	  {
	    Base64.Decoder decoder = Base64.getMimeDecoder();
	    OutputStream os = dsock.getOutputStream();
	    
	    DataOutputStream dos = new DataOutputStream(os);
	    byte[] bytes = null;
	    
	    // Only the exact value "true" triggers decoding. The MIME decoder ignores line breaks, so
	    // text encoded by download can be uploaded unchanged.
	    if(encoded.equals("true"))
	    	bytes = decoder.decode(fileDataStr);
	    else
	    	bytes = fileDataStr.getBytes();
	    
	    dos.write(bytes);
	    dos.flush();
	    // Closing the data socket marks the end of the file for the server, which then sends its
	    // completion reply.
	    dsock.close();
	    // Only one line of the completion reply is read, not the multi-line reply loop.
	    return br.readLine();
	  }
	  
	  return msg;
  }
  
  /**
   * This method uploads a local file to the FTP server
   * @param localfile name of the local file to be uploaded
   * @param remoteFile  name of the remote file on the FTP server where the source file is copied
   * @param  append which indicates if file has to be uploaded in append or overwrite mode.
   * @return message indicates the status of the operation.  
   * @throws Exception mention the reason to the exception in the errored records node       
   */
  public String upload(String localfile,String remoteFile, boolean append) throws Exception
  {

    Socket dsock = ftpGetDataSock();
    String cmd = append == true?"APPE ":"STOR ";
    String msg = this.sendCommand(cmd+remoteFile);
    if (msg.substring(0,3).equals("150") || msg.substring(0,3).equals("125"))
    {
	  FileInputStream fin = new FileInputStream(localfile);
	  DataInputStream in = new DataInputStream(fin);
	  BufferedInputStream bIn = new BufferedInputStream(in);
	  int count = 0;
	  int size = 512;//2^9
	  byte[] buf = new byte[size];
	  
      OutputStream os = dsock.getOutputStream();
      DataOutputStream dos = new DataOutputStream(os);
      try
      {
        // Copies in 512-byte chunks, and a read of 0 or -1 ends the copy.
        while ( ( count = bIn.read(buf,0,size)) > 0)
        {        
          dos.write(buf,0,count);
          dos.flush();
        }
      }
      catch ( Exception e)
      { if(ftpLogger.isErrorEnabled())
        {
          ftpLogger.error("exception :"+e.getMessage(),e);
         }
      }
      finally
      {
        bIn.close();
        dsock.close();
      }
        return br.readLine();
    }
    
    return msg;
  }
  
  /** This method returns a list of directories or files, given by dir 
    * @param dir specifies the directory name for which a listing is wanted
    * @param files specifies the directories/files that need to be listed
    * @throw Exception  depending upon the result it returns the error descibtion from the server
    * @return Returns the status message as 200 or error discription from the server
    */
  
  String list(String dir, Vector files) throws Exception
  {
    if (listSocket != null) listSocket.close();
    String Cmd = null;
    // Use the PORT command to setup a server socket for incoming data
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');
    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    String message = this.sendCommand(""+tStr);
    
    if (message.substring(0,3).equals("200"))
    {
      message = this.sendCommand("LIST "+dir);
      if (message.substring(0,3).equals("150"))
      {
	    //Socket opened on the specified port on which server listening to
        Socket s = listSocket.accept();
        BufferedReader d = new BufferedReader(new InputStreamReader(s.getInputStream()));
        String s1;
        while ((s1 = d.readLine()) != null)
        {
          // Lines are stored exactly as the server sends them, without parsing.
          files.addElement(s1);
        }
        d.close();
	    boolean nfeOccured = false;
  	    do {
  		  message = br.readLine();
  		  while (message != null && message.equals("")) message = br.readLine();
  		  if (message == null) throw new IOException("Control connection closed");
  		  nfeOccured = false;
  		  try {
  			  new Integer(message.substring(0,3));
  		  } catch (Exception nfe) {
  		        nfeOccured = true;
  		  }
  	    } while (nfeOccured || !message.substring(3,4).equals(" "));
      }
    }
    return message;
  }
  
  /**
   * Method to get from server list of files in given directory
   * @param dir the directory to list.
   * @param listOfFiles A vector, to contain the list of files in that directory.
   * @return Returns the status message without its reply code.
   * @exception Exception if the communication with the server fails
   */

  public String getListOfFiles(String dir, Vector listOfFiles) throws Exception
  {
    if (listSocket != null) listSocket.close();

    String Cmd = null;
    // Use the PORT command to setup a server socket for incoming data
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');

    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    String message = this.sendCommand(""+tStr);
    
    Cmd = "NLST";
    if (message.substring(0,3).equals("200"))
    {
      // An empty dir sends a bare NLST, which lists the server's current directory.
      if(! dir.equals(""))
    	  Cmd += " "+dir.trim();
      
      message = this.sendCommand(Cmd);

      if (message.substring(0,3).equals("150"))
      {
        //Socket opened on the specified port on which server listening to
        Socket s = listSocket.accept();
        BufferedReader bufRead = new BufferedReader(new InputStreamReader(s.getInputStream()));
        String s1;
        while ((s1 = bufRead.readLine()) != null)
        {
          listOfFiles.addElement(s1);
        }
        bufRead.close();

        boolean nfeOccured = false;
        do {
          message = br.readLine();
          while (message != null && message.equals("")) message = br.readLine();
          if (message == null) throw new IOException("Control connection closed");
          nfeOccured = false;
          try {
            new Integer(message.substring(0,3));
          } catch (Exception nfe) {
                nfeOccured = true;
          }
        } while (nfeOccured || !message.substring(3,4).equals(" "));
        
      }
      else if (message.substring(0,3).equals("550"))
      {
        // 550 (file or directory unavailable) returns before any data connection is accepted.
        return message.substring(3,message.length());
      }
    }
    // substring(3) removes only the code and keeps the character after it: "226 Transfer complete"
    // gives " Transfer complete".
    return message.substring(3,message.length());
  }

  /**  This method returns the current working directory on the remote server.
    * @throw Exception  depending upon the result it returns the error descibtion from the server 
    */
  
   String printWorkingDirectory() throws Exception
  {
    if (listSocket != null) listSocket.close();
    String Cmd = null;
    // Use the PORT command to setup a server socket for incoming data
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');
    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    String message = this.sendCommand(""+tStr);
    if (message.substring(0,3).equals("200"))
    {
      // PWD is only sent after the server accepts PORT. Otherwise the PORT reply is returned
      // without its code.
      message = this.sendCommand("PWD ");
      return message.substring(3,message.length());
    }
    return message.substring(3,message.length());
  }
  
  
  /**  This method is used to rename a file(s) in a remote server
   * @param from source name which has to be renamed.
   * @param to the new name of the source file.
   * @throw Exception  depending upon the result it returns the error description from the server 
  */
  
   String rename(String from, String to) throws Exception
  {
    if (listSocket != null) listSocket.close();
    String Cmd = null;
    // Use the PORT command to setup a server socket for incoming data
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');
    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    String message = this.sendCommand(""+tStr);
    if (message.substring(0,3).equals("200"))
    {
      message = this.sendCommand("RNFR "+from);
      // RNTO is only sent after RNFR answers 350. Otherwise the RNFR reply is returned without its
      // code.
      if (message.substring(0,3).equals("350"))
      {
	    message = this.sendCommand("RNTO "+to);
      }

      // Any final code other than 250 returns the server reply without its code.
      if (message.substring(0,3).equals("250"))
      {
        return "rename command successful";
      }
    }
    return message.substring(3,message.length());
  }
  
  /**  This method is used to delete a file(s) in a remote server
   * @param filePath specifies name of the files to be deleted
   * @throw Exception  depending upon the result it returns the error description from the server 
   */
  
  
  public String delete(String filePath) throws Exception
  {
    if (listSocket != null) listSocket.close();
   String Cmd = null;
    // Use the PORT command to setup a server socket for incoming data
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');
    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    String message = this.sendCommand(""+tStr);
    if (message.substring(0,3).equals("200"))
    {
      message = this.sendCommand("DELE "+filePath);
      if (message.substring(0,3).equals("250"))
      {
        return "delete command successful";
      }
    }
    return message.substring(3,message.length());
  }

  /** This method is used to delete a directory in a remote server
   * @param dir specifies name of the directory to be deleted
   * @throw Exception  depending upon the result it returns the error description from the server 
   */
  
  
  String removeDirectory(String dir) throws Exception
  {
    if (listSocket != null) listSocket.close();
    String Cmd = null;
    // Use the PORT command to setup a server socket for incoming data
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');
    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    String message = this.sendCommand(""+tStr);
    if (message.substring(0,3).equals("200"))
    {
      message = this.sendCommand("RMD "+dir);
      if (message.substring(0,3).equals("250"))
      {
        return "remove Directory command successful";
      }
    }
    return message.substring(3,message.length());
  }

  /**
   * Description - the method checks the path given is a folder or a file, based on the argument, calls appropriate method
   * @param   path - the path for the dir/file
   * @return  the delete operation status for each file.
   * @throws  Exception - if exception occurs in the delete of files.
   */
  int deleteFiles(String path) throws Exception
  {
    // For a directory only the files listed in it are deleted; the directory itself is kept.
    if(!isDirectory(path))
    {
      return deleteFile(path);
    }
    return deleteFilesInDir(path);
  }

  /**
   * Description - the method deletes a file from the given path.
   * @param   path - the path for the file deletion.
   * @return  the delete operation status.
   * @throws  Exception - if exception occurs in the delete of a file.
   */
  int deleteFile(String path) throws Exception
  {
    if (listSocket != null) listSocket.close();
    String Cmd = null;
    // Use the PORT command to setup a server socket for incoming data
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');

    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    String message = this.sendCommand(""+tStr);
    Document document = new Document();
    if (message.substring(0,3).equals("200"))
    {

        message = this.sendCommand("DELE "+path);
        if (message.substring(0,3).equals("250"))
        {
            // The status element belongs to a new document, and its handle is the return value.
            return document.createTextElement("status","deleted successfully");
        }

    }
    return document.createTextElement("status",message.substring(3,message.length()));
  }

  /**
   * Description - the method deletes all files in the given dir.
   * @param   path - the path for the dir.
   * @return  the delete operations status for files.
   * @throws  Exception - if exception occurs in the delete of files.
   */
  int deleteFilesInDir(String path) throws Exception
  {
    Document document = new Document();
    int filesNode = document.createElement("dir");
      try {
        filesNode = listDirectory(path,filesNode);
        // listDirectory appends a status element after the file elements. It is removed so the
        // sibling walk below does not treat it as a file.
        int statusNode = Find.firstMatch(filesNode,"fChild<status>");
            if(statusNode > 0)
            {
                Node.delete(statusNode);
            }
            String filePath;
        int tempNode;
        int fileNode = Find.firstMatch(filesNode,"fChild< file>");
        while(fileNode > 0)
        {
          filePath = Node.getData(fileNode,"");
          tempNode=deleteFile(filePath);
          // Each file element receives its own delete status as a child.
          Node.appendToChildren(tempNode,fileNode);
          fileNode=Node.getNextSibling(fileNode);
        }
      }
      catch(Exception e)
      {
        	 // An error stops the walk, and the node is returned with the statuses gathered so
        	 // far.
        	 if(ftpLogger.isErrorEnabled())
             {
               ftpLogger.error("exception :"+e.getMessage(),e);
             } 
    }
    return filesNode;
  }

  /**
   * Description - the method lists all the files in the given dir, to either the given node or a new node.
   * @param   pathNode - the node containing the path for the dir.
   * @return  the node containing the list of files in a dir
   * @throws  Exception - if exception occurs in the listing of files.
   */
  int listDirectory(int pathNode) throws Exception
  {
    String recurssiveAttrVal=Node.getAttribute(pathNode,"recurssive","false");
    String dir=Node.getData(pathNode,"");
    // Only the exact attribute value "true" selects the recursive listing.
    if(recurssiveAttrVal.equals("true"))
       return listDirectoryRecurssive(dir);
    Document document = new Document();
    int listNode = document.createElement("listOfFiles");
    return listDirectory(dir,listNode);
  }

  /**
   * Description - the method lists all the files in the given dir, to either the given node or a new node.
   * @param   dir - the path for the dir.
   * @param   listNode - the node in which the details of the files/directories are listed.
   * @return  the node containing the list of files in a dir
   * @throws  Exception - if exception occurs in the listing of files.
   */
  int listDirectory(String dir,int listNode) throws Exception
  {
    if (listSocket != null) listSocket.close();
    String Cmd = null;
    // Use the PORT command to setup a server socket for incoming data
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');
    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    Document document=Node.getDocument(listNode);
    String message = this.sendCommand(""+tStr);

    Cmd = "NLST";
    if (message.substring(0,3).equals("200"))
    {
      if(! dir.equals(""))
                  Cmd += " "+dir.trim();

      message = this.sendCommand(Cmd);

      if (message.substring(0,3).equals("150"))
      {
        //Socket opened on the specified port on which server listening to
        Socket s = listSocket.accept();
        BufferedReader bufRead = new BufferedReader(new InputStreamReader(s.getInputStream()));
        String s1;
        while ((s1 = bufRead.readLine()) != null)
        {
          // Each NLST line becomes one file element, in the server's order.
          document.createTextElement(FILE_TAG,s1,listNode);
        }
        bufRead.close();

        boolean nfeOccured = false;
        do {
          message = br.readLine();
          while (message != null && message.equals("")) message = br.readLine();
          if (message == null) throw new IOException("Control connection closed");
          nfeOccured = false;
          try {
            	new Integer(message.substring(0,3));
          } catch (Exception nfe) {
                nfeOccured = true;
          }
        } while (nfeOccured || !message.substring(3,4).equals(" "));

      }
      else if (message.substring(0,3).equals("550"))
      {
	document.createTextElement("status",message.substring(3,message.length()),listNode);
        return listNode;
      }
    }
    // On success the completion reply, without its code, follows the file elements as a status
    // element.
    document.createTextElement("status",message.substring(3,message.length()),listNode);
    return listNode;
  }
  
  /**
   * get the separator char
   * @return separator char
   */
  public String getFileSeparator()
  {
	String fileSeparator = "\\", message;
	try 
	{
		message = this.systemCommand();
		
		// A SYST reply containing WINDOWS in any case gives a backslash, and every other reply
		// gives a slash. The backslash default only remains when systemCommand throws.
		if(message.toUpperCase().indexOf("WINDOWS") != -1)
		{			
			fileSeparator = "\\";
			
		}
		else 
		{						
			fileSeparator = "/";
					
		}
	}
	catch(Exception eException)
	{
		
	}
	return fileSeparator;
  }
  
  /**
   * lists the files in the given dir and also their lastModifiedTime.
   * @param dir is the path whose files and last modofied time needs to be checked. 
   * @param dataNode the result is inserted into this node
   * @throws Exception
   */
  public void getLastModified(String dir, int dataNode) throws Exception 
  {

	  String fileSeparator = getFileSeparator();  // to get the files seperator
	  	 
	  Document doc = Node.getDocument(dataNode);
	  // creating the 'data' node
	  int listNode =doc.createElement(DATA_TAG);
	  
	  try 
	  { 
		  directoryListing(dir,listNode,fileSeparator);
		  
		  // Entries are first collected in a temporary data element, which the finally block
		  // deletes. Only the new file and directory elements stay under dataNode.
		  int []fileNodes = Find.match(listNode,"?< "+FILE_TAG +">");
		  String fileName, lastModified;
		  int fileNode;
		  
		  for(int i=0; i<fileNodes.length; i++)
		  {	
			   /*If IsDir attribute is not present in the node, then it is a simple file
			   so get last Modified attribute*/
			  if(Node.getAttribute(fileNodes[i], IS_DIRECTORY_ATTRIBUTE) == null)
			  {
				  // Get the file name
				  if(dir.equals(fileSeparator))
					  fileName = dir + Node.getDataWithDefault(fileNodes[i], null) ;
				  else
					  fileName = dir + fileSeparator + Node.getDataWithDefault(fileNodes[i], null) ;			  
				  
				  lastModified = getLastModified(fileName);
				  // Files for which MDTM yields no time are left out of the result.
				  if(lastModified != null)
				  {					  
					  fileNode = doc.createTextElement(FILE_TAG, Node.getDataWithDefault(fileNodes[i], DEFAULT_DATA), dataNode);
					  
				      // Set the attribute lastModified to the node 'file' after obtaining the file date.
					  Node.setAttribute(fileNode, LAST_MODIFIED_ATTRIBUTE, lastModified);
				  }	  
			  }
			  // If IsDir attribute is present, then it is directory, so create 'directory' node
			  else
			  {
				  doc.createTextElement(DIRECTORY_TAG, Node.getDataWithDefault(fileNodes[i], DEFAULT_DATA), dataNode);
			  }
		  }
	  }
	  finally 
	  {
		  // delete the temporary list node generated
		  if(listNode > 0)
			  Node.delete(listNode);
	  }
  }
  
  /**
   * Gets the last modified time of the given file using the MDTM command.
   * @param file the remote file
   * @return the modification time reported by the server, or null if not available
   * @throws Exception
   */
  public String getLastModified(String file) throws Exception
  {
	  if (listSocket != null) listSocket.close();
	  String Cmd = null;

	  // Use the PORT command to setup a server socket for incoming data
	  Cmd = InetAddress.getLocalHost().getHostAddress();
	  Cmd = Cmd.replace('.', ',');
	  // Open a new ServerSocket and get newly assigned port number
	  listSocket = new ServerSocket(0);
	  int port = listSocket.getLocalPort();
	 
	  // Send Port command to server
	  String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
	  String message = this.sendCommand(""+tStr);
	  
	  Cmd = "MDTM";
	  if (message.substring(0,3).equals("200"))
	  {
	      // An empty file name sends a bare MDTM.
	      if(! file.equals(""))
	    	  Cmd += " "+file.trim();

	      // Send the MDTM command for the given file
	      String result = this.sendCommand(Cmd);

	      if(result != null)
	      {
	    	  // A 213 reply carries the time as its last word, and everything after the last space
	    	  // is returned.
	    	  if(result.substring(0,3).equals("213"))
	    		  return result.substring(result.lastIndexOf(" "), result.length()).trim();
	      }
	  }
	  
	return null;
  }
  
  
  
  /**
   * to check whether the given string refers to a directory or file
   * @param path the given string.
   * @return true if it is directory else false.
   */
  boolean isDirectory(String path)
  {
     Document document = new Document();
     String dirPath="";
     String searchFile="";
     String fileSeparator = "\\";
     try
     {
    	 String message = this.systemCommand();

   		// Separators in path are converted to the server's kind before the path is split.
   		if(message.toUpperCase().indexOf("WINDOWS") != -1)
   		{			
   			fileSeparator = "\\";
   			path=path.replace('/', '\\');
   		}
   		else 
   		{						
   			fileSeparator = "/";
   			path=path.replace('\\', '/');
   		}
        
     	// The empty path and the bare separator count as a directory without asking the server.
     	if("".equals(path) || path.equals(fileSeparator))
        {
            return true;
        }
        // IF path ends with / ,then remove / from the end.
        if( path.lastIndexOf(fileSeparator) == path.length()-1)
        {
            path = path.substring(0,path.lastIndexOf(fileSeparator));
        }

        // "a/b" is split into parent "a" and name "b". A path without a separator is looked up in
        // the server's current directory.
        if( path.indexOf(fileSeparator) != -1)
        {
            // Get the dir Path.
            dirPath = path.substring(0,path.lastIndexOf(fileSeparator));
            // Get the file name.
            searchFile = path.substring(path.lastIndexOf(fileSeparator)+1);
        }
        else
        {
            dirPath = "";
            searchFile = path;
        }
        // listoffiles generates DIR,FILE alongwith info as nodes.
        int filesNode = directoryListing(dirPath,document.createElement("dir"),fileSeparator);
        String fileName ,isDir;
        // Removes status node from the Dir node.
        Node.delete(Find.firstMatch(filesNode,"fChild<status>"));
        int fileNode = Find.firstMatch(filesNode,"fChild< file>");
        
        while(fileNode > 0)
        {
           // The name is compared exactly and case-sensitively with the listed names.
           fileName = Node.getData(fileNode,"");
           // Search for the file name in the dir.
           if( fileName.equals(searchFile))
           {
               // Get isDir node value. ie:true or false.
               isDir = Node.getAttribute(fileNode, IS_DIRECTORY_ATTRIBUTE, "false");
               if(isDir.equals("true"))
               {
                  return true;
               }
               return false;
           }
           fileNode=Node.getNextSibling(fileNode);
         }
     }
     catch(Exception e)
     {
    	 if(ftpLogger.isErrorEnabled())
         {
           ftpLogger.error("exception :"+e.getMessage(),e);
         }
         // Any failure, like a name missing from the parent listing, yields false.
         return false;
     }
      return false;
  }

  /**
  * lists the files in the given dir
  * @param dir is the path whose files need to be listed.
  * @param listNode is the result is inserted into this node
  * @param fileSeparator the separator used by the server
  * @throws Exception
  */
  int directoryListing(String dir, int listNode,String fileSeparator) throws Exception
  {
     // NLST runs first to get the exact names, then LIST gives the attributes. The two listings
     // are paired line by line in the order the server sends them.
     Vector vList = new Vector();
     // vlist contains the absolute path to the files in given dir.
     getListOfFiles(dir,vList); 
     
    String Cmd = null;
    // Set up the data socket
    if (listSocket != null) listSocket.close();
    Cmd = InetAddress.getLocalHost().getHostAddress();
    Cmd = Cmd.replace('.', ',');
    // Open a new ServerSocket and get newly assigned port number
    listSocket = new ServerSocket(0);
    int port = listSocket.getLocalPort();
    // Send Port command to server
    String tStr =  "PORT "+Cmd+","+((port & 0xff00) >> 8)+","+(port & 0xff);
    Document document=Node.getDocument(listNode);
    String message = this.sendCommand(""+tStr);

    Cmd = "LIST";
    if (message.substring(0, 3).equals("200"))
    {
      if (!dir.equals(""))
                  Cmd += " " + dir.trim();

      message = this.sendCommand(Cmd);

      if (message.substring(0, 3).equals("150"))
      {
        //Socket opened on the specified data socket on which server listening to
        Socket s = listSocket.accept();
        BufferedReader bufRead = new BufferedReader(new InputStreamReader(s.getInputStream()));
        String s1, actualFile=null, file;
        String isDir, fileName;
        
        Iterator iterator=vList.iterator();
        boolean bUsed=true;
        StringTokenizer fileAttrs;
        String token;
        
        while ((s1 = bufRead.readLine()) != null)
        {
        	// for each file read the corresponding name from vlist and compare
        	if(iterator.hasNext() && bUsed)
        	{
        		actualFile=(String)iterator.next();
        		// NLST names may carry a directory prefix, and only the part after the last
        		// separator is kept.
        		if(actualFile.indexOf(fileSeparator) != -1)
        			actualFile = actualFile.substring(actualFile.lastIndexOf(fileSeparator)+1);
        	}
        	file=s1.trim();
        	// If the actual file name doesn't match the one in Vlist it is a duplicate
			if(actualFile == null || !file.endsWith(actualFile))
			{
			    bUsed=false;
			    continue;
			}
            //Value of isdir keeps with which you can identify whether file is DIR/file
            fileAttrs = new StringTokenizer(file);
            fileName="";
            isDir="false";
            // gets isdir value from the file string and the filename is stored in fileName.
            while(fileAttrs.hasMoreTokens())
            {
               token=fileAttrs.nextToken();
               // Windows-style listings mark directories with a "<DIR>" token.
               if(token.toUpperCase().equals("<DIR>") ) //for windows server
               {
                  isDir = "true";
               }
               else if(token.matches(".[rwx-]{9}") && token.charAt(0) == 'd') //for unix server
               {
                  isDir = "true";
               }
               // fileName ends up as the last token and is only used for the "." and ".." check.
               // The element text comes from the NLST name, so names containing spaces stay whole.
               fileName=token;
            }
            // Ignore . (i.e same dir) and .. (i.e parent dir) 
            if(!fileName.equals(".") && !fileName.equals("..") && actualFile != null) 
            {
          	    bUsed=true;
                // Use actualFile for creating filenode as it be the absolute path.
                int fileNode= document.createTextElement(FILE_TAG,actualFile,listNode);
                if(isDir.equals("true"))
                {
                    // Set isDir attribute to node for identifing whether file is DIR/file(pwd related info)
                    Node.setAttribute(fileNode, IS_DIRECTORY_ATTRIBUTE, isDir);
                }
            }
        }
        bufRead.close();

        boolean nfeOccured = false;
        do {
          message = br.readLine();
          while (message != null && message.equals("")) message = br.readLine();
          if (message == null) throw new IOException("Control connection closed");
          nfeOccured = false;
          try {
            new Integer(message.substring(0,3));
          } catch (Exception nfe) {
                nfeOccured = true;
          }
        } while (nfeOccured || !message.substring(3,4).equals(" "));
          
      }
      else if (message.substring(0, 3).equals("550"))
      {
            document.createTextElement("status",message.substring(3,message.length()),listNode);
            return listNode;
      }
    }
    document.createTextElement("status",message.substring(3,message.length()),listNode);
    return listNode;
  }

  /**
  * lists the files in the given directory and its child directories 
  * @param dirPath is the path of the directory to list
  * @throws Exception
  */
  int listDirectoryRecurssive(String dirPath) throws Exception 
  {
     Document document = new Document();    
     String fileSeparator = "\\";
     String message = this.systemCommand();
     
    	 
     if(message.toUpperCase().indexOf("WINDOWS") != -1)
     {			
   			fileSeparator = "\\";
   			dirPath=dirPath.replace('/', '\\');
	 }
	 else 
	 {						
   			fileSeparator = "/";
   			dirPath=dirPath.replace('\\', '/');
	 }
 		
    // One trailing separator is removed so child paths are not built with a doubled separator.
    if(dirPath.length() > 0 && dirPath.charAt(dirPath.length() -1) == fileSeparator.charAt(0))
         dirPath=dirPath.substring(0,dirPath.length() -1);

     String filePath="",isDir;
     int mainListNode = document.createElement("listOfFiles");
     int dirNode = document.createElement("dir",mainListNode);
     Node.setAttribute(dirNode, "path", dirPath);
     // The top directory becomes the first dir element, with its listing as a child.
     Node.appendToChildren(directoryListing(dirPath,document.createElement("listOfFiles"),fileSeparator),dirNode);
     // This is a breadth-first walk. Each subdirectory found gets a new dir element appended to
     // mainListNode, and the sibling walk reaches those later. The loop ends when every dir
     // element has been listed.
     while(dirNode > 0)
     {
      int listOfFilesNode=Find.firstMatch(dirNode,"fChild<listOfFiles>");
      int fileNode=Find.firstMatch(listOfFilesNode,"fChild< file>");
      while(fileNode > 0)
      {
          filePath = Node.getData(fileNode,"");
          String parentPath = Node.getAttribute(dirNode,"path","");
          // With an empty parent path, child paths stay relative: "docs", not a separator followed
          // by "docs".
          if(parentPath.length() > 0)
              filePath = parentPath + fileSeparator + filePath;
          isDir = Node.getAttribute(fileNode,IS_DIRECTORY_ATTRIBUTE,"false");
          if(isDir.equals("true"))
          {
              // The isDir marker is removed from the output, because every directory also gets its
              // own dir element.
              Node.removeAttribute(fileNode, IS_DIRECTORY_ATTRIBUTE);
              int tempNode=directoryListing(filePath,document.createElement("listOfFiles"),fileSeparator);
              int dirNew = document.createElement("dir",mainListNode);
              // Set the dir absolute path for each dir
              Node.setAttribute(dirNew, "path",filePath);
              Node.appendToChildren(tempNode,dirNew);
          }
          fileNode=Node.getNextSibling(fileNode);
      }
      // move to next dir node to retrieve its file's details
      dirNode=Node.getNextSibling(dirNode);
     }
     return mainListNode;
   }
}

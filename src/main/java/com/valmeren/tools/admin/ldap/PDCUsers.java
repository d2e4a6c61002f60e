package com.valmeren.tools.admin.ldap;

import com.valmeren.util.system.Native;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class reads users from the NT Primary Domain Controller,
 * or from /etc/passwd on Linux.
*/
public class PDCUsers
{

private Vector useridtemp = new Vector(10,10);
private Vector destemp = new Vector(10,10);

public PDCUsers() {
extractUsers();
}

private void extractUsers() {
    // Any OS name other than "LINUX" (case ignored) is treated as Windows and queried through the
    // domain.
    if((System.getProperty("os.name")).equalsIgnoreCase("LINUX"))
    getLinuxUsers();

    else
    getNTDomainUsers(); 
}

/**
 *  Get the list of NT Users that have been configured on a
 * PDC and store them in the vector 
 */
private void getNTDomainUsers() {
  
    Enumeration enumeration;
    
    enumeration = Native.getDomainUsers();
    if(enumeration==null)
      {
         JOptionPane.showMessageDialog(new JFrame(), "Could not read domain users from domain.", "Domain Users", 0);
         return;
      }    

    // Each entry is expected as "description(userid)"; both vectors get one element per non-empty
    // entry so their positions stay paired.
    for(;enumeration.hasMoreElements();){
      int c=0;
      String user="";
      try {
          user = (String)enumeration.nextElement();
          if(user.equals("")) {continue;}
          int strlength_index = user.length()-1;
          int newstartindex = user.lastIndexOf("(");
          int splitIndex=0;
          // Find the '(' that matches the trailing ')', the user ID is between them
          for(int r = strlength_index ;r >=0;r--)
          {
              if(user.charAt(r) == ')')
                  c++;
              if(user.charAt(r) == '(')
                  c--;
              // If the last character is not ')', c is already zero at the first step, so
              // splitIndex is the last index, the user ID below cannot be cut out and the whole
              // entry is used as both description and ID.
              if(c==0)
              {
                  splitIndex = r;
                  break;
              }
          }
          String username = user.substring(0,splitIndex);
          // Excludes the character at strlength_index, assumed to be the closing ')'.
          String userID = user.substring(splitIndex+1,strlength_index);
          destemp.addElement(username);
          useridtemp.addElement(userID);
        }
        catch(StringIndexOutOfBoundsException ae) {
          useridtemp.addElement(user);
          destemp.addElement(user);
        } catch(ArrayIndexOutOfBoundsException ae) {
          useridtemp.addElement(user);
          destemp.addElement(user);
        }
    }
}

/* 	Get the LinuxUsers and puts them into the Vector
 */

private void getLinuxUsers() {

	String s;
	Vector tempVector = new Vector(7,1);
	
	// Any read failure is swallowed, leaving the vectors with whatever was read so far.
	try {
	FileInputStream inFile = new FileInputStream("/etc/passwd");
	BufferedReader brLog = new BufferedReader(new InputStreamReader(inFile));
	while ((s = brLog.readLine()) != null) {
	// StringTokenizer drops empty fields, so on lines with "::" the field positions shift; that is
	// why such lines get an empty description instead of index 4.
	StringTokenizer linuxUsers = new StringTokenizer(s,":");
	while (linuxUsers.hasMoreTokens()) {
	tempVector.add(linuxUsers.nextElement());
	}
	String userId = (String)tempVector.elementAt(0);
		// Skip the system accounts
		if(!userId.equals("bin") && !userId.equals("daemon") &&!userId.equals("adm") &&!userId.equals("lp")&&!userId.equals("sync")
			&& !userId.equals("shutdown")&&!userId.equals("halt")&&!userId.equals("mail")&&!userId.equals("news")&&!userId.equals("uucp")
			)

		if(!userId.equals("operator")&&!userId.equals("games")&&!userId.equals("gopher")&&!userId.equals("ftp")&&!userId.equals("nobody")
			&&!userId.equals("vcsa")	&& !userId.equals("mailnull")&&!userId.equals("rpm")&&!userId.equals("ntp")
			&& !userId.equals("rpc")	&&!userId.equals("xfs")&&!userId.equals("rpcuser")&&!userId.equals("nfsnobody")
			&& !userId.equals("nscd")	&&!userId.equals("ident")&&!userId.equals("radvd")&&!userId.equals("apache")&&!userId.equals("squid")
			&& !userId.equals("pcap")) {
	
	// "::" marks an empty field, such as a missing password or GECOS, before which later indexes
	// are unreliable.
	if(s.indexOf("::")>=0) 	
	{
		
	useridtemp.addElement(userId);
	destemp.addElement("");
	}
	else {
			useridtemp.add(userId);
			// Field 4 is the GECOS comment in the passwd layout.
			destemp.addElement((String)tempVector.elementAt(4));
		
			}
	}
	// tempVector is reused for each line, so it must be cleared or element 0 would stay the first
	// user.
	tempVector.removeAllElements();
	}
		
	
	}
	

	catch(Exception e) {
	}

}


/**
 *  Return the users list that have been fetched from the
 * domain/LINUX. This methods return the Enumeration which holds the values.
*/
public Enumeration getUserIDs() {
return useridtemp.elements();
}
/**
 *  Return the list of users
 * @return Vector holding the userIDs.
*/
public Vector getUserIDVector() {
// Returns the live Vector, so changes by the caller alter the list this object returns.
return useridtemp;
}
public Enumeration getUsersDescription() {
return destemp.elements();
}

public static void main (String a[]) {
PDCUsers user = new PDCUsers();
Enumeration enum1 = user.getUserIDs();
Enumeration enum2 = user.getUsersDescription();

while(enum1.hasMoreElements()) {
System.out.println(enum1.nextElement());
}

while(enum2.hasMoreElements()) {
System.out.println(enum2.nextElement());
}
}
}

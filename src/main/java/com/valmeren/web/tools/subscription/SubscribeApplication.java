/*
 * Offers two static entry points over GetUsers: one returns the handle of the subscription report
 * XML, the other also serializes it, writes it through GenerateReportFile and returns a new
 * element whose link text points at the zipped file on this host.
 */
package com.valmeren.web.tools.subscription;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SubscribeApplication {
    public static int getSubscribedUsers(String organization){
    	GetUsers users=new GetUsers(organization);
    	
    	return users.getSubscribedUsers();
    	
    }
    public static int generateSubscribedUsersReport(String organization){
    	
    		String machineName=null;
    		GetUsers users = new GetUsers(organization);
    		String subUsers = Node.writeToString(users.getSubscribedUsers(),true);
    		GenerateReportFile gpr = new GenerateReportFile(organization,subUsers.getBytes(), "");
    		try{
    			// If the host name lookup fails, machineName stays null and the link text contains
    			// null.
    			machineName = InetAddress.getLocalHost().getHostName();
    		}catch(UnknownHostException unKnownException){}
    		Document document=new Document();
    		document.createElement("dummy");
    		int report = document.createElement("subscriptionreport");
			document.createTextElement("link", "http://"+machineName+"/cordys/wcp/subscription/"+gpr.getReportFile(),report);
			return report;
    	
    }
}

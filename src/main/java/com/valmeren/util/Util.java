package com.valmeren.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;

public class Util 
{
	/**
	 * The format-string to use while converting a Date into a string or converting a date-string into a Date.
	 */
	private static final String DATE_FORMAT_STRING = "dd/MMM/yyyy HH:mm:ss 'GMT'Z";

	/**
	 * A ThreadLocal that holds a reference to a SimpleDateFormat for each thread that uses it.
	 */
	private static final ThreadLocal s_threadLocalDateFormat = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new SimpleDateFormat(DATE_FORMAT_STRING);
		}
	};

	/**
	 * This method is used by the class to get the Ip address of the machine depending on the 
	 * name of the machine.
	 * 
     * @param l_sHostName name of the machine
	 * @return an IP Address
     **/
    public static String GetIPAddressByHostName( String l_sHostName)
    {
    	try
    	{
    		return InetAddress.getByName( l_sHostName).getHostAddress() ;
    	}catch(UnknownHostException uhe)
    	{//Not found then return 127.0.0.1
    		// An unresolvable name yields the loopback address instead of an exception.
    		return "127.0.0.1";
    	}    	
    }	
    
    /**
     * @return The standard date format for the current thread.
     */
    public static SimpleDateFormat getStandardDateFormat() {    
    	return (SimpleDateFormat)s_threadLocalDateFormat.get();
    }

    
}

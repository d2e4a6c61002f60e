/*
 * Parses a hexadecimal string and casts it to a char, so "41" gives 65.
 */
package com.valmeren.applicationconnector.catsclouder;

public class ConvertorUtility
{
	public static char convertHexToChar(String hex) 
	{
	    int intRepresentation=Integer.parseInt(hex,16);
	    return (char)intRepresentation;
	}
}

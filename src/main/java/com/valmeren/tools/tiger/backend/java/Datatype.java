/*
 * Maps schema type names, both XSD and DCD, to the Java type names that generated code declares.
 * getJavaType escapes the type name with removeInvalid and then looks it up with mapType in
 * DataTypeMappingTable. When nothing matches, it returns the escaped name itself, so an unmapped
 * type is used as a class name.
 */
package com.valmeren.tools.tiger.backend.java;

import com.valmeren.tools.tiger.Symbol;

public class Datatype
{
	private static final int DCD_TYPE = 0;

	private static final int XSD_TYPE = 0;

	private static final int JAVA_TYPE = 1;

	/**
	 * Each row is {source type name, Java type name}: column 0 is read as the source and column 1
	 * as the target. Some names appear more than once (for example "int", "date", "i4"); mapType
	 * keeps the row nearest the top.
	 */
	static String[][] DataTypeMappingTable = 
		{
			// XSD types
			{"string", "String" },
			{"boolean", "boolean" },
			{"decimal", "BigDecimal" },
			{"integer", "BigInteger" },
			{"nonPositiveInteger", "BigInteger" },
			{"negativeInteger", "BigInteger" },
			{"long", "long" },
			{"int", "int" },
			{"short", "short" },
			{"byte", "byte" },
			{"nonNegativeInteger", "BigInteger" },
			{"unsignedLong", "BigInteger" },
			{"unsignedInt", "long" },
			{"unsignedShort", "int" },
			{"unsignedByte", "short" },
			{"positiveInteger", "BigInteger" },
			{"float", "float" },
			{"double", "double" },
			{"duration", "String" },
			{"dateTime", "Date" },
			{"time", "String" },
			{"date", "String" },
			{"gYearMonth", "String" },
			{"gYear", "String" },
			{"gMonthDay", "String" },
			{"gDay", "String" },
			{"gMonth", "String" },
			{"hexBinary", "String" },
			{"base64Binary", "String" },
			{"anyURI", "String" },
			{"QName", "String" },
			{"Notation", "String" },
			{"string", "String" },
			
			// DCD types
			{"i4", "int" },
			{"bin.base64", "String" },
			{"enumeration", "int" },
			{"string", "String" },
			{"number", "BigDecimal" },
			{"int", "int" },
			{"boolean", "boolean" },
			{"dateTime", "Date" },
			{"dateTime.tz", "String" },
			{"date", "String" },
			{"time", "String" },
			{"time.tz", "String" },
			{"i1", "byte" },
			{"i2", "short" },
			{"i4", "int" },
			{"i8", "long" },
			{"ui1", "short" },
			{"ui2", "int" },
			{"ui4", "long" },
			{"ui8", "BigInteger" },
			{"r4", "float" },
			{"r8", "double" },
			{"bin.base64", "String" },
			{"cy", "double" }
		};

	/**
	 * Determines the Java datatype corresponding to the type of the given symbol.
	 * If the type has no mapping, the (escaped) type name itself is returned.
	 */
	static String getJavaType(Symbol symbol)
	{				
		String xsdType = symbol.getTypeLocalName();	
		xsdType = removeInvalid(xsdType);
		String javaType = mapType(xsdType,  XSD_TYPE, JAVA_TYPE);
		
		return (javaType == null) ? xsdType : javaType;	
	}
	
	private static String getJavaType(String xsdType)
	{
		xsdType = removeInvalid(xsdType);
		String javaType = mapType(xsdType,  XSD_TYPE, JAVA_TYPE);
		return (javaType == null) ? xsdType : javaType;
	}

	/**
	 * Scans every row from the last to the first and overwrites mappedType on each match, so the
	 * topmost matching row wins. With no match, a name of six or more characters that starts with
	 * "string" (e.g. "string64") still maps to "String"; anything else, such as "str", yields
	 * null.
	 */
	private static String mapType(String srcType, int from, int to)
	{
		int index = DataTypeMappingTable.length;
		String mappedType = null;
		
		while (--index >= 0)
		{
			if (DataTypeMappingTable[index][from].equals(srcType)) 
				mappedType = DataTypeMappingTable[index][to];
		}	
		if (mappedType == null)
		{
			if (srcType.length() >= 6 && srcType.substring(0, 6).equals("string"))
				return "String";
			else
				return null;
		}
		else return mappedType;			
	}
	
	/**
	 * Parallel arrays: invalidChar[i] is replaced by validChar[i], so both must keep the same
	 * length and order.
	 */
	private static final String[] invalidChar = {" ", "#", "$"}; 
	private static final String[] validChar = {"_x0020_", "_x0023_", "_x0024_"};
	
	/**
	 * converts invalid character to valid one.
	 * the invalid character table is maintained within the class
	 */
	public static String removeInvalid(String element)
	{
		for(int i = 0; i  < invalidChar.length; i++)
		{
			int index = 0;			
			// Each pass replaces the first remaining occurrence and searches again. The loop ends
			// because no replacement text contains a character from invalidChar. Example: "a b#"
			// becomes "a_x0020_b_x0023_". A null element throws NullPointerException here.
			while( (index = element.indexOf(invalidChar[i])) >= 0 )
			{
				element =   new StringBuffer().append(element.substring(0, index)).append(validChar[i]).append(element.substring(index + 1,element.length())).toString();
			}			
		}
		return element;
	}
	
}

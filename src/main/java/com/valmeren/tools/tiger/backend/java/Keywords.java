/*
 * Holds the Java keywords, plus "String", and rewrites dotted names so that no part of them is a
 * keyword. The array feeds both the lookup set built in the static block and ReservedWords.
 */
package com.valmeren.tools.tiger.backend.java;

import java.util.HashSet;
import java.util.StringTokenizer;

public class Keywords
{
	private static String [] javaKeywords = 
		{
			"abstract",
			"double",
			"int",
			"static",
			"boolean",
			"else",
			"interface",
			"super",
			"break",
			"extends",
			"long",
			"switch",
			"byte",
			"final",
			"native",
			"synchronized",
			"case",
			"finally",
			"new",
			"this",
			"catch",
			"float",
			"null",
			"throw",
			"char",
			"for",
			"package",
			"throws",
			"class",
			"goto",
			"private",
			"transient",
			"const",
			"if",
			"protected",
			"try",
			"continue",
			"implements",
			"public",
			"void",
			"default",
			"import",
			"return",
			"volatile",
			"do",
			"instanceof",
			"short",
			"while",
			"String" // Not a keyword, but treated as reserved as well.
		};
	
	public static String[] getJavaKeywords()
	{
		// Returns the array itself, so a caller that changes it changes the list used here.
		return javaKeywords;
	}
	
	private final static HashSet javaKeyWordsSet;

	/**
	 * Runs after javaKeywords is initialised, because field initialisers and static blocks execute
	 * in textual order.
	 */
	static
	{
		javaKeyWordsSet = new HashSet();
		for (int i = 0; i < javaKeywords.length; i++)
		{
			javaKeyWordsSet.add(javaKeywords[i]);
		}
	}

	/**
	 * Splits on '.', prefixes "_" to each token that is a keyword, and rejoins the tokens with
	 * '.'. Example: "com.int.String" becomes "com._int._String". StringTokenizer skips empty
	 * tokens, so "a..b" becomes "a.b" and leading or trailing dots are dropped.
	 */
	public static String removeKeyWords(String keyWordString)
	{
		StringTokenizer tokens = new StringTokenizer(keyWordString,".");
		String keyWordReplacedString = "";
		while(tokens.hasMoreTokens())
		{
			keyWordString = tokens.nextToken();
			if(javaKeyWordsSet.contains(keyWordString))
			{		    	
				keyWordReplacedString = new StringBuffer().append(keyWordReplacedString).append("_").append(keyWordString).toString();
			}
			else
			{
				keyWordReplacedString = new StringBuffer().append(keyWordReplacedString).append(keyWordString).toString();
			}
			if(tokens.hasMoreTokens())
			{
				keyWordReplacedString = new StringBuffer().append(keyWordReplacedString).append(".").toString();
			}
		}
		return keyWordReplacedString;
	}
}

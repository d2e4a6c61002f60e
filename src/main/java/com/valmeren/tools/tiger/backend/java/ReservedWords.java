/*
 * Answers whether an identifier is reserved, using a table built once at class load. The table
 * holds every entry from Keywords, the DOM node property names, and "changed", "logic" and
 * "manager", each in a lower-case-first and a capitalised form. addReservedWord can add more words
 * at runtime.
 */
package com.valmeren.tools.tiger.backend.java;

import java.util.Hashtable;

/**
 * Java or DOM reserved words. Contains methods to determine whether a certain
 * identifier is a reserved word.
 */
public class ReservedWords
{	
	private static Hashtable reservedWordsTable;
	/**
	 * Sentinel value stored for every key; only its presence matters.
	 */
	private static final Object yesIAmAReservedWord = new Object();
	
	static
	{
		// The table must exist before initialize runs, since addReservedWord writes into it.
		reservedWordsTable = new Hashtable();
		initialize();
	}

	public static boolean isReservedWord(String identifier)
	{
		// Compares by identity with the sentinel, so an absent word gives null and therefore
		// false. A null identifier throws NullPointerException from Hashtable.get.
		if (reservedWordsTable.get(identifier) == yesIAmAReservedWord)
			return true;
		else
			return false;
	}

	private static void initialize()
	{									
		// Reading this array also loads Keywords, so its whole list, including "String", becomes
		// reserved.
		String [] javaKeywords = Keywords.getJavaKeywords();
		int length = javaKeywords.length;
		
		for (int i = 0; i < length; i++) addReservedWord(javaKeywords[i]);		
		
		addReservedWord("attributes");
		addReservedWord("childNodes");
		addReservedWord("data");
		addReservedWord("firstChild");
		addReservedWord("lastChild");
		addReservedWord("length");
		addReservedWord("link");
		addReservedWord("nextSibling");
		addReservedWord("nodeName");
		addReservedWord("nodeType");
		addReservedWord("nodeValue");
		addReservedWord("ownerDocument");
		addReservedWord("parent");
		addReservedWord("parentNode");
		addReservedWord("previousSibling");
		addReservedWord("tagName");
		addReservedWord("tuple");
		addReservedWord("type");
		
		addReservedWord("changed");
		addReservedWord("logic");
		addReservedWord("manager");
	
		addReservedWord("Attributes");
		addReservedWord("ChildNodes");
		addReservedWord("Data");
		addReservedWord("FirstChild");
		addReservedWord("LastChild");
		addReservedWord("Length");
		addReservedWord("Link");
		addReservedWord("NextSibling");
		addReservedWord("NodeName");
		addReservedWord("NodeType");
		addReservedWord("NodeValue");
		addReservedWord("OwnerDocument");
		addReservedWord("Parent");
		addReservedWord("ParentNode");
		addReservedWord("PreviousSibling");
		addReservedWord("TagName");
		addReservedWord("Tuple");
		addReservedWord("Type");
		
		addReservedWord("Changed");
		addReservedWord("Logic");		
		addReservedWord("Manager");
	}
	
	public static void addReservedWord(String identifier)
	{
		// Adding a word twice just replaces the same sentinel, so duplicates are harmless. A null
		// identifier throws NullPointerException.
		reservedWordsTable.put(identifier, yesIAmAReservedWord);
	}
}

/*
 * File helpers that create empty output files, list the "<#name#>" tokens found in a template
 * file, and substitute keys into a template using BusLookupParser.findReplace. Paths are built by
 * joining a directory and a name with the platform separator set in the constructor.
 */
package com.valmeren.web.tools.wizard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProcessRequest {
							
	String pathSeparator = "";
	public BusLookupParser lookup = new BusLookupParser(); 

	ProcessRequest(){
		pathSeparator = System.getProperty("file.separator");
	}
	/**
	 * Creates the directory tree, then creates or truncates the first file. It returns "exist" and
	 * changes nothing when that file already exists and overwriteValue is "0". A non-null second
	 * name is always truncated.
	 */
	public String create(String dir,String firstFilename,String secondFilename,String overwriteValue)throws Exception{

		try {
			File directory = new File(dir);
			directory.mkdirs();
			
			File file1 = new File(directory+pathSeparator+firstFilename);
			if(file1.exists() && overwriteValue.equals("0")){
				return "exist";
			}else {
				new FileOutputStream(directory+pathSeparator+firstFilename).close();
			}
			if (secondFilename != null){
				new FileOutputStream(directory+pathSeparator+secondFilename).close();
			}
		return "File Created";
			
		} catch (IOException e) {
			throw new Exception ("could not create file :"+e.getMessage()); 
		}
	}

	/**
	 * Returns null for a missing or empty file. Otherwise each "<"-separated piece contributes the
	 * text between its first and last "#". For example "#city#>" becomes "<#city#>", added once
	 * however often it appears.
	 */
	public Vector add(String readPath,String readfileName)throws Exception{

		Vector tokensVector = new Vector();
		String readToken = "";
		try{
			String addString = readFile(readPath,readfileName);
			if (addString =="") return null;
  
			StringTokenizer tokenizer = new StringTokenizer(addString,"<");
			while (tokenizer.hasMoreTokens()) {
				String prev = "";
				readToken = tokenizer.nextToken();
				int start = readToken.indexOf("#"); 
				int end = readToken.lastIndexOf("#");
				for (int i= start+1;i<end;i++){
					char ch = readToken.charAt(i);
					prev = prev+ch; 	
				}
				// A piece with no "#" has start and end of -1, so the loop is skipped and prev
				// stays empty; such pieces add nothing.
				if (prev == ""){
					tokensVector.removeElement(prev);
				} else if (!tokensVector.contains("<#"+prev+"#>")){
					tokensVector.addElement("<#"+prev+"#>");
				}
			}
			return tokensVector;
		}catch(ArrayIndexOutOfBoundsException e){
			throw new Exception ("exception occured at adding tokens :"+e.getMessage());
			}
		}
	/**
	 * Replaces each key of ht by its value in Hashtable enumeration order. A value containing
	 * another key may be replaced again depending on that order. A missing file gives "".
	 */
	public String searchString(String readPath,String readfileName,String writePath,Hashtable ht,String userAgentValue)throws Exception{			
			String getString = readFile(readPath,readfileName);	
			String status = "";
			String inputString = "";
			String keyValue = "";
			String tokenKeyValue = "";
			 
			try {
				status = getString;
				Enumeration keys = ht.keys();
				while (keys.hasMoreElements()) {
					keyValue = (String) keys.nextElement();
					tokenKeyValue = (String)ht.get(keyValue);
					status = lookup.findReplace(status,keyValue,tokenKeyValue);
				}
				return status;
			} catch (Exception e ) {
				throw new Exception ("exception occured at searching Sting" + e.getMessage());
			}	 
	}

	/**
	 * Returns "" when the file is missing; otherwise reads available() bytes in one read, closes
	 * the stream in finally and decodes them as UTF-8.
	 */
	private String readFile( String readPath,String readfileName)throws Exception{
		String inputString="";
		try{
			File f =new File( readPath+pathSeparator+readfileName);
			if (!f.exists()) return "";
			FileInputStream fin=new FileInputStream(f);
			byte[] bt;
			try {
				bt = new byte[fin.available()];
				fin.read(bt);
			} finally {
				fin.close();
			}
			inputString = new String(bt,"UTF-8");
			return inputString;
		} catch(IOException e){
			throw new Exception("exception occured at reading file"+e.getMessage());
		}
	}
}

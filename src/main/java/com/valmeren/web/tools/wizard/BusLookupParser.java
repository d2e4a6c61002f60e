/*
 * Fills field templates taken from a parsed XML tree to build lookup markup, and writes finished
 * markup to files. lookupProcess drives the work. It collects the id attributes of the field nodes
 * and copies each zoom list entry's child data into vectors by position. For each field it expands
 * one template with returnExistingString and another with returnReplaceString, then uses
 * findReplace to swap the first for the second everywhere in a running markup string. formatString
 * later re-serializes such markup through the XML DOM writer and saves it. Every placeholder
 * substitution goes through findReplace, a literal replace-all.
 */
package com.valmeren.web.tools.wizard;

import com.valmeren.xml.dom.NiceDOMWriter;
import com.valmeren.xml.dom.SAXDocument;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class BusLookupParser {

	/**
	 * Returns a two-element Vector: element 0 is mainString after all swaps, and element 1 joins
	 * element 2 of each used zoom list entry. zoomFieldsMain and zoomFieldChildsMain need a slot
	 * for every child of zoomListMain. Field i reads entry i, so that entry needs at least five
	 * children. ZoomFieldVector is read as a flat list where a field id is followed by its type at
	 * offset 1, description at 2 and align at 5. Any exception is rethrown with a method prefix.
	 */
	public Vector lookupProcess(	boolean mainZoomStatus,
									boolean findZoomStatus,
									String requestType,
									boolean aggregation,
									String mainString,
									String subhead,
									int noofZoomChilds, 
									int noofRelatedZoomChilds, 
									int noofChilds,
									int zoomListMain,
							 		int firstNodePtr,
									Vector[] zoomFieldChildsMain,
							 		int[] zoomFieldsMain,
									int nodePtr,
									Vector ZoomFieldVector) throws Exception {
		String status = "";
		String attributeValue = "";
		String existingString = "";
		String replaceString = "";
		String findExistingString = "";
		String findReplaceString = "";
		String buttonString = "";
		String finalLookup = "";
		String pattern = "" ;
		String fieldPattern = "" ;
		String description = "";
		String align = "";
		String length = "";
		Vector lookupVector = new Vector();
		Vector nodeVector = new Vector();  
		       // works on the zoomlist 
		try{
			
				// firstNodePtr is advanced in place, so after this loop it no longer points at the
				// first field.
				for (int i=0;i<noofChilds;i++){  //  takes the zoomFields of bus
					attributeValue = Node.getAttribute ( firstNodePtr,"id");
					firstNodePtr = Node.getNextSibling(firstNodePtr);
					nodeVector.addElement(attributeValue); 
				}
	
				int zoomFieldNode = 0;
				int counter = 0 ;
				// Node handles are ints and 0 means no node; entry counter lines up with field
				// position i used below.
				for (zoomFieldNode = Node.getFirstChild( zoomListMain ); zoomFieldNode != 0; zoomFieldNode = Node.getNextSibling( zoomFieldNode )) {
					zoomFieldsMain [counter] = zoomFieldNode;
					Vector	zoomMainelements = new Vector();   
					for ( int zoomFieldChildNode = Node.getFirstChild( zoomFieldNode ); zoomFieldChildNode != 0; zoomFieldChildNode = Node.getNextSibling( zoomFieldChildNode ) ) {
						zoomMainelements.addElement(Node.getData( zoomFieldChildNode ));
					}
					zoomFieldChildsMain [counter] = zoomMainelements;
					counter ++;
				}
	
				// status carries every earlier replacement forward, so each field's swap is
				// applied to the result of the previous one.
				status = mainString;
	
				for (int i=0;i< nodeVector.size();i++){
				
				if (mainZoomStatus){ 
					if (aggregation && requestType.equals("2")){
						// Description, align and type are read relative to the id's position in
						// ZoomFieldVector.
						int index = ZoomFieldVector.indexOf((String)nodeVector.elementAt(i));
						description =(String) ZoomFieldVector.elementAt(index+2);
						align = (String) ZoomFieldVector.elementAt(index+5);
						// Length is the text between "(" and ")" in the type, e.g. "varchar(30)"
						// gives "30"; a null length later removes the whole maxLength attribute
						// from the templates.
						if (( (String)ZoomFieldVector.elementAt(index+1)).indexOf("(")>0) {
							String strelement = (String) ZoomFieldVector.elementAt(index+1);
							length = strelement.substring( strelement.indexOf("(")+1,strelement.indexOf(")"));
						} else {length = null;} 
		
						//--------------- traverses through the show fields
						fieldPattern = "<type"+requestType+">"+"<enterfields><input>";
						existingString = returnExistingString(fieldPattern, nodePtr,(String)nodeVector.elementAt(i),description,align,length); // for return existing String
		
						//---------------works on zoom list
						pattern = "<type"+requestType+">"+"<zoomlist><main>";
						replaceString = returnReplaceString(pattern, nodePtr,i,(String)nodeVector.elementAt(i),description,subhead,align,length,zoomFieldChildsMain);  // for replace string
						status = findReplace(status,existingString,replaceString);
						String lookupString = (String)zoomFieldChildsMain[i].elementAt(2);
						finalLookup = finalLookup+lookupString; 
					} else if (( !aggregation ) && requestType.equals("2") ||  ( requestType.equals("4")) || ( requestType.equals("6"))){
						int index = ZoomFieldVector.indexOf((String) nodeVector.elementAt(i));
						description =(String) ZoomFieldVector.elementAt(index+2);
						align = (String) ZoomFieldVector.elementAt(index+5);
		
						if (((String) ZoomFieldVector.elementAt(index + 1)).indexOf("(") > 0) {
							String strelement = (String) ZoomFieldVector.elementAt(index + 1);
							length = strelement.substring(strelement.indexOf("(") + 1, strelement.indexOf(")"));
						} else {
							length = null;
						}
		
						fieldPattern = "<type"+requestType+">"+"<enterfields><input>";
						existingString = returnExistingString(fieldPattern, nodePtr,(String)nodeVector.elementAt(i),description,align,length); // for return existing String
						pattern = "<type"+requestType+">"+"<zoomlist><main>";
						replaceString = returnReplaceString(pattern, nodePtr,i,(String)nodeVector.elementAt(i),description,subhead,align,length,zoomFieldChildsMain);  // for replace string
						status = findReplace(status,existingString,replaceString);
						String lookupString = (String)zoomFieldChildsMain[i].elementAt(2);
						finalLookup = finalLookup+lookupString;
		
					}else if (( !aggregation ) && requestType.equals("1") ||  ( requestType.equals("3")) || ( requestType.equals("5"))){
						int index = ZoomFieldVector.indexOf((String) nodeVector.elementAt(i));
						if (((String) ZoomFieldVector.elementAt(index + 1)).indexOf("(") > 0) {
							String strelement = (String) ZoomFieldVector.elementAt(index + 1);
							length = strelement.substring(strelement.indexOf("(") + 1, strelement.indexOf(")"));
						} else {
							length = null;
						}
						description =(String) ZoomFieldVector.elementAt(index+2);
						align = (String) ZoomFieldVector.elementAt(index+5);
		
						// When both counts are zero or both are nonzero, neither branch runs and
						// this field changes neither status nor finalLookup.
						if ( (noofZoomChilds != 0)  && (noofRelatedZoomChilds == 0)){  // implies normal list
							fieldPattern = "<type"+requestType+">"+"<enterfields><input>";
							existingString = returnExistingString(fieldPattern, nodePtr,(String)nodeVector.elementAt(i),description,align,length); // for return existing String
							pattern = "<type"+requestType+">"+"<zoomlist><main>";
							replaceString = returnReplaceString(pattern, nodePtr,i,(String)nodeVector.elementAt(i),description,subhead,align,length,zoomFieldChildsMain);  // for replace string
							status = findReplace(status,existingString,replaceString);
							String lookupString = (String)zoomFieldChildsMain[i].elementAt(2);
							finalLookup = finalLookup+lookupString;
							
						} else if ( (noofZoomChilds == 0) && (noofRelatedZoomChilds != 0)) {   // three tab dialog
							// The three-tab case uses the fieldnames and zoomlist related
							// templates instead of enterfields and main.
							fieldPattern = "<type"+requestType+">"+"<fieldnames><input>";
							existingString = returnExistingString(fieldPattern, nodePtr,(String)nodeVector.elementAt(i),description,align,length); // for return existing String
							pattern = "<type"+requestType+">"+"<zoomlist><related>"; 
							replaceString = returnReplaceString(pattern, nodePtr,i,(String)nodeVector.elementAt(i),description,subhead,align,length,zoomFieldChildsMain);  // for replace string
							status = findReplace(status,existingString,replaceString);
							String lookupString = (String)zoomFieldChildsMain[i].elementAt(2);
							finalLookup = finalLookup+lookupString; 
						} // end of normallist & threetab 
					}
				} else{
					// if finding field is clicked	
					fieldPattern = "<find><enterfields>";
					// With mainZoomStatus false no branch above ever runs, so description, align
					// and length stay "". Length "" is not null, so "_datatype" is replaced by an
					// empty string rather than the attribute being removed.
					findExistingString = returnExistingString(fieldPattern, nodePtr,(String)nodeVector.elementAt(i),description,align,length); // for return existing String
					pattern = "<find><zoomlist>"; 
					// Only the find-mode replacement text is trimmed.
					findReplaceString = returnReplaceString(pattern, nodePtr,i,(String)nodeVector.elementAt(i),null,subhead,align,length,zoomFieldChildsMain).trim();  // for replace string
					status = findReplace(status,findExistingString,findReplaceString);
					String lookupString = (String)zoomFieldChildsMain[i].elementAt(2);
					finalLookup = finalLookup+lookupString;	
				}
				}
				lookupVector.addElement(status);
				lookupVector.addElement(finalLookup); 
	
				return lookupVector;
			} catch (Exception e) {
				throw new Exception ("exception occured at lookupProcess for zoomfields :"+e.getMessage());
			}
		}

	/**
	 * Writes inputString to writePath as UTF-8 and returns true. When userAgentValue is "html" in
	 * any case, the text is first cleaned and re-serialized. IOExceptions are rethrown with a
	 * method prefix.
	 */
	public boolean formatString(String writePath,String inputString,String userAgentValue)throws Exception {

			String xmlStatus = "";
			String lastString = "";
			String finalString = "";
			String writeString = "";
			String formattedString = "";
			String remainString = "";
			try{
				if (userAgentValue.equalsIgnoreCase("html")) {
				try{
					String pathSeparator = System.getProperty("file.separator");
					// normalize returns "" when the input has no "xmlns:valmeren", so such input
					// reaches the parser as an empty string.
					xmlStatus = normalize(inputString);
					xmlStatus = xmlStatus.trim();
					String envelope= "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">";
					String seachString = "<SOAP:Envelope>";
					// Unless the markup already holds calendar="cal" or the path contains a "find"
					// segment, these exact calendar and validate elements are cut out.
					if (( xmlStatus.indexOf("calendar=\"cal\"")==-1) && ( writePath.indexOf(pathSeparator+"find")==-1)){
						String removeStr = "<valmeren:calendar id=\"cal\" showTitle=\"false\" showInputBox=\"false\" style=\"position:absolute;display:none;width:150;height:137;\"/>";
						remainString = findReplace(xmlStatus,removeStr,"").trim();
						String validString = "<valmeren:validate id=\"validate\"/>";
						remainString = findReplace(remainString,validString,"").trim();
					} else remainString = xmlStatus;
					
					// Parsing and writing back through NiceDOMWriter reformats the markup; input
					// that does not parse ends in the wrapped exception below.
					SAXDocument saxDocument = new SAXDocument(remainString.getBytes("UTF-8"));
					byte[] response = new NiceDOMWriter(saxDocument).getBytes();
					formattedString = new String(response,"UTF-8").toString();  
					
					// Puts back after "<html" the attribute name that normalize removed. It then
					// strips empty default namespaces, the XML declaration and the empty eibus
					// declaration that re-serialization leaves.
					finalString = findReplace(formattedString,"<html","<html xmlns:valmeren").trim();
					finalString = findReplace(finalString," xmlns=\"\"","").trim();
					finalString = findReplace(finalString,"<?xml version=\"1.0\"?>","").trim();
					finalString = findReplace(finalString,"xmlns:eibus=\"\"","").trim();
					
					// Restores the SOAP namespace declaration on a bare envelope tag.
					lastString = findReplace(finalString,seachString,envelope);	
				} catch(Exception e){
					throw new Exception("exception in loading document at formatSting :"+e.getMessage());
				}	
				FileOutputStream fout = new FileOutputStream(writePath);
				fout.write(lastString.getBytes("UTF-8"));	
				fout.close();
			
		}else{
				FileOutputStream fout = new FileOutputStream(writePath);
				fout.write(inputString.getBytes("UTF-8"));
				fout.close();	
		}
	
		}catch(IOException ex) {
			throw new Exception ("exception at formatString :"+ex.getMessage());
		}
		return true;	
	}


	/**
	 * Replaces every non-overlapping match of findString, left to right. For example, "aXbX" with
	 * X→"YY" becomes "aYYbYY". Replacement text is never rescanned, because searching continues in
	 * the original input.
	 */
	public String findReplace(String inputString, String findString,String replaceString) throws Exception {

	String resultString = "";
	try
	{
		int stringLength = findString.length();
		int beginPosition = 0;
		int currentPosition = 0;
		String temp = null;
	
		currentPosition = inputString.indexOf(findString, beginPosition);	
		while (currentPosition != -1)
		{
			temp = inputString.substring(beginPosition, currentPosition);
			resultString = resultString + temp;
			resultString = resultString + replaceString;
	
			// Searching resumes after the whole match, so "aaa" with "aa" replaced by "b" gives
			// "ba".
			beginPosition = currentPosition + stringLength;
	
			currentPosition = inputString.indexOf(findString, beginPosition);
		}
		temp = inputString.substring(beginPosition);
		resultString = resultString + temp;
		return resultString;
	} catch(StringIndexOutOfBoundsException e) {
		throw new Exception ("exception occured at findReplace:"+e.getMessage());
	}
	
	}

	/**
	 * Removes only the first "xmlns:valmeren" and leaves any ="..." value after it; input without
	 * it yields "" instead of itself.
	 */
	public String normalize(String inputString) throws Exception {
		String returnString = "";
		try{
			int start = inputString.indexOf("xmlns:valmeren");
			if ( start == -1){
				return "";
			}
			returnString = inputString.substring(0,start) + inputString.substring(start+"xmlns:valmeren".length());
			return returnString;
		}catch (Exception e){
			throw new Exception ("exception occured at normalize method :"+e.getMessage());
		}	
	}
	
	/**
	 * Finds the first node matching fieldPattern under nodePtr and serializes its first child. It
	 * then fills _fieldname, _datatype (or drops maxLength="_datatype" when length is null),
	 * _description and _align in that order.
	 */
	public String returnExistingString(String fieldPattern,int nodePtr,String zoomfield,String description,String align,String length) throws Exception {
		String ExistingString = "";
		try {
			int ptr = Find.firstMatch( nodePtr, fieldPattern );
			ExistingString = findReplace(Node.writeToString(Node.getFirstChild( ptr ),false),"_fieldname",zoomfield);
			if (length !=null){
				ExistingString = findReplace(ExistingString,"_datatype",length);
			}else {
				ExistingString = findReplace(ExistingString,"maxLength=\"_datatype\"","");	
			}
			ExistingString = findReplace(ExistingString,"_description",description);
			ExistingString = findReplace(ExistingString,"_align",align);
			return ExistingString; 
		}catch (Exception e){
				throw new Exception ("exception occured at preparing replace String :"+e.getMessage());
		}	
	}


	/**
	 * Works like returnExistingString, and also fills _subhead. _relatedcolumn and _extracolumn
	 * come from elements 3 and 4 of entry ctr, so that entry must hold at least five values.
	 */
	public String returnReplaceString( String pattern,int nodePtr,int ctr,String zoomfield,String description,String subhead,String align,String length,Vector[] zoomFieldChildsMain ) throws Exception {
		String replaceString = "";
		try {
			int ptr = Find.firstMatch( nodePtr, pattern );
			replaceString = findReplace(Node.writeToString(Node.getFirstChild( ptr ),false),"_fieldname",zoomfield);
			replaceString = findReplace(replaceString,"_description",description);
			replaceString = findReplace(replaceString,"_subhead",subhead);
			replaceString = findReplace(replaceString,"_align",align);
			if (length !=null){
				replaceString = findReplace(replaceString,"_datatype",length);
			}else {
				replaceString = findReplace(replaceString,"maxLength=\"_datatype\"","");	
			}
			replaceString = findReplace(replaceString,"_relatedcolumn",(String)zoomFieldChildsMain[ctr].elementAt(3));
			replaceString = findReplace(replaceString,"_extracolumn",(String)zoomFieldChildsMain[ctr].elementAt(4));
 			return replaceString; 
		}catch (Exception e){
				throw new Exception ("exception occured at preparing replace String :"+e.getMessage());
		}	
	}

}

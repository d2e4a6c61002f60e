/*
 * Parses a multipart form body held in one byte array. For each part it records the byte range of
 * the content and collects the quoted filenames from part headers. parseFormData walks the array
 * line by line with the shared cursor bytePtr. At each boundary line it stores the range that just
 * ended under the previous part's name, then reads the next header block. The getters copy bytes
 * out of that same array, so they are called after parseFormData and before clear.
 */
package com.valmeren.web.tools.upload;

import com.valmeren.util.logger.CordysLogger;

import java.util.Hashtable;

public class HTTPRequestReader 
{
	
	private Hashtable field_table 				= null;
	private Hashtable filename_table 			= null;
	private byte[] boundaryBytes				= null;
	private int boundaryLength 					= 0;
	private byte[] httpData 					= null;
	private int bytePtr							= 0;
	/**
	 * Start of the current part's content (set by splitHeaderField) and end of the range closed at
	 * the latest boundary.
	 */
	private int field_startIndex				= 0;
	private int field_endIndex					= 0;
	private int fileNameCount					= 0;
	
	
	
	static CordysLogger uploadLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Tools.Download");
	
	public HTTPRequestReader(String boundary)
	{
		field_table = new Hashtable();
		filename_table = new Hashtable();
		boundaryBytes = boundary.getBytes();
		boundaryLength = boundaryBytes.length;
	}

	/**
	 * The loop has no exit test; it ends only when reading runs past the array's end and throws.
	 * The catch block then closes the final part.
	 */
	public void parseFormData(byte[] formData)throws Exception
	{
		boolean boundaryFound 	= false;
		int startIndex 			= 0;
		int endIndex 			= 0;
		int count 				= 0;
		String fieldName 		= "";
		String nextFieldName 	= "";
		
		httpData = formData;
	
		try
		{
			while(true)
			{
			
				if(boundaryFound)
				{
					boundaryFound = false;
					fieldName = nextFieldName;
					startIndex = field_startIndex;
					nextFieldName =	splitHeaderField();
					// The first boundary has no part before it, so nextFieldName is still empty
					// and nothing is stored. A repeated field name overwrites the earlier entry.
					if(!fieldName.equals(""))
					{
						DataPtr ptr = new DataPtr(startIndex,field_endIndex);
						field_table.put(fieldName,ptr);
					}
					continue;
				}
				readData();
				if(checkBoundary())
				{
					// Points two bytes before the matched boundary text begins.
					field_endIndex	= bytePtr - (boundaryLength+4);
					boundaryFound =true;
				}
			
			}
		}catch(Exception exc)
		{
				// Steps back before the last CRLF, then scans back to the previous '\r' so the
				// final part's range ends before it.
				bytePtr = bytePtr-4;
				while(httpData[bytePtr]!='\r')
					bytePtr--;
				field_endIndex = bytePtr;
				field_table.put(nextFieldName, new DataPtr(field_startIndex, field_endIndex));

		}
	}
	
	public void clear()
	{
		httpData = null;
		field_table = null;
		filename_table = null;
		boundaryBytes = null;
	}
	
	private void readData()
	{
		byte charValue = httpData[bytePtr++];
		byte nextCharValue = 0;

		// Advances bytePtr just past the next CRLF, or stops early at a byte equal to -1.
		for(  ; charValue != -1; charValue = httpData[bytePtr++])
		{

			if(charValue=='\r')
			{
				nextCharValue = httpData[bytePtr++];
				if(nextCharValue=='\n')
					return;
			}
		}

	}
	
	private boolean checkBoundary() throws Exception
	{
		int index = 0;
		// Compares the boundary against the bytes that end just before the CRLF readData consumed.
		int b_index = (bytePtr - boundaryLength - 2);
		while(index < boundaryLength)
		{
			if(httpData[b_index] != boundaryBytes[index])
				return(false);

			index++;
			b_index++;
		}
		return(true);

	}

	public String splitHeaderField()throws Exception
	{
		byte charValue = 0;
		int intialVal = bytePtr;
		// Short-circuit evaluation consumes bytes until it sees CR LF CR LF in a row, leaving
		// bytePtr just after them.
		while((charValue = httpData[bytePtr++]) != '\r' ||
		(charValue = httpData[bytePtr++]) != '\n' ||
		(charValue = httpData[bytePtr++]) != '\r' ||
		(charValue = httpData[bytePtr++]) != '\n')
		{
			;
		}

		field_startIndex = bytePtr;
		byte[] destbuff = new byte[bytePtr - intialVal];
		System.arraycopy(httpData,intialVal,destbuff,0,(bytePtr - intialVal));
		return(parseHeader(destbuff));
		
	}

	/**
	 * Takes the first quoted string as the field name and the second as a filename. For
	 * name="doc"; filename="a.txt" it returns "doc" and stores filename1 = "a.txt". If the second
	 * pair is missing, the exception is logged, no filename is counted, and the name is still
	 * returned.
	 */
	private String parseHeader(byte[] headerBytes) throws Exception
	{
		int index = 0;
		String fieldName = "";
		try
		{
		    while( headerBytes[index++] != '\"')
			{
			;
			}

			int firtPtr = index;
			while( headerBytes[index++] != '\"')
			{
			;
			}
			byte[] destbuff = new byte[index - firtPtr -1];
			System.arraycopy(headerBytes,firtPtr,destbuff,0,(index - firtPtr-1));
			fieldName = new String(destbuff, "UTF-8");
  
			while( headerBytes[index++] != '\"')
			{
			;
			}
			
			firtPtr = index;
			while( headerBytes[index++] != '\"')
			{
			;
			}

			destbuff = new byte[index - firtPtr -1];
			System.arraycopy(headerBytes, firtPtr, destbuff, 0, (index - firtPtr-1));
			fileNameCount++;
			String fileNamevalue = new String(destbuff, "UTF-8");
			filename_table.put("filename"+fileNameCount,fileNamevalue);

		}catch(Exception exc)
		{
			if(uploadLogger.isWarningEnabled())
				uploadLogger.warn("Exception Occured during parsing the Header " + exc.getMessage(), exc);
		}

		return fieldName;

	}
	
	/**
	 * Returns a copy of bytes from startIndex up to but not including endIndex, or null for an
	 * unknown name.
	 */
	public byte[] getFieldValue(String fieldName)
	{
		DataPtr fieldPostion = (DataPtr)field_table.get(fieldName);
		if(fieldPostion == null)
			return null;
		int length =  fieldPostion.endIndex - fieldPostion.startIndex;
		byte[] destbuff = new byte[length];
		System.arraycopy(httpData,fieldPostion.startIndex,destbuff,0,length);
		return destbuff;


	}

	public String getFieldValueString(String fieldName) throws Exception
	{
		DataPtr fieldPostion = (DataPtr)field_table.get(fieldName);
		if(fieldPostion == null)
			return null;
		int length =  fieldPostion.endIndex - fieldPostion.startIndex;
		byte[] destbuff = new byte[length];
		System.arraycopy(httpData,fieldPostion.startIndex,destbuff,0,length);
		return (new String(destbuff, "UTF-8"));
	}
	
	public String getFileNameValue(String fileName)
	{
		if(filename_table.containsKey(fileName))
			return(String)filename_table.get(fileName);
		else
			return null;
	}
	
	public int getFileCount()
	{
		return fileNameCount;
	}
	class DataPtr
	{
        int startIndex  = 0;
        int endIndex    = 0;
        
        DataPtr(int data_start,int data_end)
        {
            startIndex =  data_start;
            endIndex   =  data_end;
            
        }
    }
}

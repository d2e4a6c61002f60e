package com.valmeren.util.logger.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class which can be used to read messages from a persistent
 * log file.
 */
public class LogMessageReader
{
	private File         logFile;
	private static final int BREAK_LIMIT = 1024 * 5;
	
	private long fileEndPointer;
	private long fileStartPointer;
	
	/**
	 * Constructor which requires the file to read messages from.
	 */
	public LogMessageReader(File inLogFile)
	{
		this.logFile = inLogFile;
	}
	
	/**
	 * Returns the file position currently positioned after the last read
	 * log message position.
	 * 
	 * @return long Current log messages last read file position.
	 */
	public long getCurrentFilePosition()
	{
		return this.fileEndPointer;
	}

	/**
	 * Returns the file position currently positioned before the first read
	 * log message position.
	 * 
	 * @return long Current log messages first read file position.
	 */
	public long getPreviousFilePosition()
	{
		return this.fileStartPointer;
	}
	
	/**
	 * Read the next n log messages from the specified file position. The
	 * original log messages will be surrounded by an <events> tag so
	 * that this function returns a valid XML document string.
	 * 
	 * @param inFilePosition
	 *            File position to start reading the log messages from.
	 * @param inMaxMessages
	 *            Maximum number of messages to read.
	 * @return <events> XML tag containing the log messages.
	 * @throws java.io.IOException
	 */
	public StringBuffer readNextMessages(long inFilePosition,
		int inMaxMessages) throws IOException
	{
		RandomAccessFile lmFile = null;
		StringBuffer messageList = null;
		
		try
		{
			lmFile = new RandomAccessFile(this.logFile, "r");
			long fileLength = lmFile.length();
			
			if(fileLength < inFilePosition)
			{
				// file position is out of range change it to start always.
				inFilePosition = 0;
			}
			
			if(inFilePosition < 0 && inFilePosition >= fileLength) 
			{
				// possible something wrong with file. we cannot read the
				// messages return null.
				return null;
			}
			
			messageList = new StringBuffer();
			lmFile.seek(inFilePosition);
			int messageRead   = 0;
			boolean isInvalid = true;
			String lmStr = null;	
			while((lmStr = lmFile.readLine()) != null)
			{
				if(lmStr.equals("")) continue; // Its invalid line skip it
				if(isInvalid)
				{
					if(lmStr.startsWith("<LogMessage>") == false) continue;
					isInvalid = false;
				}
				
				messageList.append(lmStr);
				
				if(lmStr.endsWith("</LogMessage>"))
				{
					messageRead++;
					if(messageRead == inMaxMessages) break;
				}
			}
			
			this.fileStartPointer = inFilePosition;
			this.fileEndPointer = lmFile.getFilePointer();
		}
		catch(IOException e)
		{
			throw e;
		}
		finally 
		{
			if (lmFile != null)
			{
				lmFile.close();
			}
		}
		
		messageList.insert(0, "<events>").append("</events>");
		return messageList;
	}

	/**
	 * Reads the last n log messages from the specified file. The
	 * original log messages will be surrounded by an <events> tag so
	 * that this function returns a valid XML document string.
	 * 
	 * @param inMaxMessages
	 *            Maximum number of messages to read int.
	 * @return <events> XML tag containing the log messages.
	 * @throws IOException
	 */
	public StringBuffer readLastMessages(int inMaxMessages) throws IOException
	{
		return readPreviousMessages(this.logFile.length(), inMaxMessages);
	}

	/**
	 * Reads the n log messages before the specified file position. The
	 * original log messages will be surrounded by an <events> tag so
	 * that this function returns a valid XML document string.
	 * 
	 * @param inPosition
	 *            File position up to which the log messages are read.
	 * @param inMaxMessages
	 *            Maximum number of messages to read int.
	 * @return <events> XML tag containing the log messages.
	 * @throws IOException
	 */
	public StringBuffer readPreviousMessages(long inPosition, int inMaxMessages) 
		throws IOException
	{
		RandomAccessFile lmFile = null;
		StringBuffer messageList = null;
		
		try
		{
			if(inPosition <= 0) return null;
			
			messageList = new StringBuffer();
			lmFile = new RandomAccessFile(this.logFile, "r");
			
			long fileLength = lmFile.length();
			long fileEndPosition = (inPosition > fileLength ? fileLength : inPosition);
			
			long filePointer = 0;
			int messageRead = 0;
			int validMessages = 0;
			boolean isInvalid = true;
			
			filePointer = getFileSeekPosition(0, fileEndPosition, validMessages, inMaxMessages);
			lmFile.seek(filePointer);
			
			String previousMessages = "";
			List<Long> messageStarts = new ArrayList<Long>();
			String lmStr = null;
			
			do
			{
				long linePosition = lmFile.getFilePointer();
				lmStr = lmFile.readLine();
				if(linePosition >= fileEndPosition) lmStr = null;
				if(lmStr != null && lmStr.startsWith("<LogMessage>")) messageStarts.add(linePosition);
				
				if(lmStr == null)
				{
					if(validMessages >= inMaxMessages || filePointer <= 0) break;
					
					filePointer = getFileSeekPosition(filePointer, fileEndPosition, validMessages, inMaxMessages);
					lmFile.seek(filePointer);

					// reset seek position to retrieve the log messages from it.
					messageList.setLength(0);
					previousMessages = "";
					messageRead = 0;
					
					// reset valid messages to zero
					validMessages = 0;
					isInvalid = true;
					continue;
				}
				
				if(lmStr.equals("")) continue; // Its invalid line skip it
				
				if(isInvalid)
				{
					if(lmStr.startsWith("<LogMessage>") == false) continue;
					isInvalid = false;
				}
				
				messageList.append(lmStr);
				
				if(lmStr.endsWith("</LogMessage>"))
				{
					messageRead++;
					validMessages++;
					
					if(lmFile.getFilePointer() < fileEndPosition)
					{
						if(messageRead == inMaxMessages)
						{
							// reset query buffer!
							previousMessages = messageList.toString();
							messageList.setLength(0);
							messageRead = 0;
						}
						continue;
					}
					
					if(validMessages >= inMaxMessages || filePointer <= 0) break;
					
					filePointer = getFileSeekPosition(filePointer, fileEndPosition, validMessages, inMaxMessages);
					lmFile.seek(filePointer);

					// reset seek position to retrieve the log messages from it.
					messageList.setLength(0);
					previousMessages = "";
					messageRead = 0;
					
					// reset valid messages to zero
					validMessages = 0;
					isInvalid = true;
					
					if(messageRead == inMaxMessages)
					{
						// reset query buffer!
						previousMessages = messageList.toString();
						messageList.setLength(0);
						messageRead = 0;
					}
					continue;
				}
			}while(true);
			
			// do some processing to ensure that we return only maximum of the specified
			// log messages.
			messageList = createReturnBuffer(messageList, previousMessages, messageRead);
			
			this.fileEndPointer = lmFile.getFilePointer();
			
			if(filePointer == 0 && validMessages <= inMaxMessages)
			{
				this.fileStartPointer = 0;
			}
			else
			{
				this.fileStartPointer = getMessageStartPosition(messageStarts, messageList, this.fileEndPointer);
			}
		}
		catch(IOException e)
		{
			throw e;
		}
		finally
		{
			if(lmFile != null)
			{
				lmFile.close();
			}	
		}
		
		messageList.insert(0, "<events>").append("</events>");
		return messageList;
	}

	/*
	 * Function to determine the file position to retrieve the messages necessary.
	 */
	private long getFileSeekPosition(long filePrevPointer, long endPosition, int validMessages,
			int inMaxMessages)
	{
		long filePointer = 0;
		int breakpoint = (inMaxMessages - validMessages) * BREAK_LIMIT;
			
		if(filePrevPointer > 0)
		{
			filePointer = filePrevPointer - breakpoint;
		}
		else
		{
			filePointer = endPosition - breakpoint;
		}
			
		if(filePointer < 0)
		{
			filePointer = 0;
		}
		
		return filePointer;
	}

	/*
	 * Function to determine the file position of the first message in the buffer.
	 */
	private long getMessageStartPosition(List<Long> messageStarts, StringBuffer messageList,
			long endPosition)
	{
		int count = messageList.toString().split("<LogMessage>", -1).length - 1;
		if(count <= 0 || count > messageStarts.size()) return endPosition;
		return messageStarts.get(messageStarts.size() - count).longValue();
	}

	/*
	 * Function to handle the previous messages to construct the StringBuffer to return
	 * exactly the reqested numbers of messages.
	 */
	private StringBuffer createReturnBuffer(StringBuffer messageList, String prevMessage,
			int messageRead)
	{
		StringBuffer returnList = new StringBuffer();
		if(messageRead != 0)
		{
			String[] logMessages = prevMessage.split("<LogMessage>");
			
			for(int lmCount = messageRead + 1; lmCount < logMessages.length; lmCount++)
			{
				returnList.append("<LogMessage>").append(logMessages[lmCount]);
			}
			
			returnList.append(messageList);
			return returnList;
		}
		
		returnList.append(prevMessage);
		return returnList;
	}
}

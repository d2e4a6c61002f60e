package com.valmeren.applicationconnector.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only DataSource over an in-memory byte array, always reported with the type
 * application/octet-stream.
 */
public class ByteArrayDataSource implements DataSource 
{
	private byte[] data; // data
	private String fileName; // name of file
	
	/**
	 * Create a new ByteArrayDataSource with the filename and the data bytes.
     * @param bITEM0  - The body part of an XMLNode
     * @param sFName  - The name of the file
	 */
	public ByteArrayDataSource (byte[] bITEM0, String sFName)
	{
		data = bITEM0;
		fileName = sFName;		
	}
/**
	 * Return an InputStream for the data.
     * 
	 */	
	public InputStream getInputStream() 
		throws IOException
	{
		// A null array is accepted at construction and fails only when a stream is requested.
		if( data == null )
			throw new IOException( "Input Stream not initialized" );
        
		// Each call returns a new stream starting at the first byte, so the data can be read
		// repeatedly.
		return new ByteArrayInputStream(data);
	}
/**
	 * Return an OutputStream for the body part.
     * 
	 */	
	public OutputStream getOutputStream() 
		throws IOException
	{ 
		// Writing is never supported, so every call throws.
		throw new IOException("Cannot get the Output stream for this DataSource");
	}
/**
	 * Get the ContentType of the body part.
     * 
	 */	
	public String getContentType()
	{ 
		return "application/octet-stream";
	}
/**
	 * Get the name of the file
     * 
	 */	
	public String getName()
	{ 
		return fileName;
	}
}

/*
 * Builds node or process info from raw bytes or XML text.
 */
package com.valmeren.applicationconnector.catsclouder.interfaces;

public interface IBuildNodeInfo 
{
	INodeInfo getInstance(byte[] data);
	
	IProcessInfo getProcessInfo(byte[] data);
	
	INodeInfo getInstance(String xMLDocument);

}

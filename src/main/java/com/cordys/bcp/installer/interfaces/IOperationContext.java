package com.cordys.bcp.installer.interfaces;

/**
 * What an installation hands each content manager: the folder for backups and its log.
 */
public interface IOperationContext
{
	String getBackupDirectory();

	void log(String message);
}

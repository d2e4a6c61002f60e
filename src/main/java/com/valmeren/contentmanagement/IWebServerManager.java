/*
 * Contract for web server back ends: callers connect, then prepare or delete virtual roots, then
 * disconnect.
 */
package com.valmeren.contentmanagement;

public interface IWebServerManager
{

	public void connect () throws Exception;

	public void disConnect () throws Exception;

	public void prepareVirtualRoot (ISVPackage isvPackage, int contentItem, int logContentItem) throws Exception;

	public void deleteVirtualRoot (String virtualRootName, ISVPackage isvPackage) throws Exception;

}

package com.valmeren.util.logger.internal;

/**
 * Replaces single-quotes (') in a text with another single-quote as a escape character.<br/>
 * This ensures successful storage of these characters to a varchar type in sql servers
 */
public class CordysJDBCRenderer extends CordysRenderer
{
	/**
	 * @see CordysRenderer#doRender(java.lang.Object)
	 */
	public String doRender(Object msgObject)
	{
		if (msgObject instanceof CordysLogRecord)
		{
			// Quotes are doubled, e.g. "it's" becomes "it''s"; a null message object throws a
			// NullPointerException.
			return renderCordysLogRecord((CordysLogRecord) msgObject).replaceAll("'", "''");
		}
		else
		{
			return msgObject.toString().replaceAll("'", "''");
		}
	}
}

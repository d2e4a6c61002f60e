package com.valmeren.util.logger.internal;

import org.apache.log4j.helpers.Transform;
import org.apache.log4j.or.ObjectRenderer;

/**
 * Adds user and message properties to a <CODE>CordysLogRecord</CODE> instance.
 */
public class CordysRenderer implements ObjectRenderer
{
	/**
	 * @see org.apache.log4j.or.ObjectRenderer#doRender(java.lang.Object)
	 */
	public String doRender(Object msgObject)
	{
		if (msgObject instanceof CordysLogRecord)
		{
			return renderCordysLogRecord((CordysLogRecord) msgObject);
		}
		else
		{
			// Other objects fall back to toString(); a null object throws a NullPointerException.
			return msgObject.toString();
		}
	}

	/**
	 * @param record the record to render
	 * @return the record as XML fragments
	 */
	protected String renderCordysLogRecord(CordysLogRecord record)
	{
		StringBuffer messageBuffer = new StringBuffer();
		// The result is a list of sibling elements with no root; CordysXMLLayout inserts it inside
		// LogMessage as it is.
		messageBuffer.append("<host>").append(Transform.escapeTags(record.getHostName())).append("</host>");
		messageBuffer.append("<messageid>").append(Transform.escapeTags(record.getMessageID())).append("</messageid>");
		messageBuffer.append("<user>").append(Transform.escapeTags(record.getUserDN())).append("</user>");
		messageBuffer.append("<component>").append(Transform.escapeTags(record.getComponent())).append("</component>");
		messageBuffer.append("<processid>").append(Transform.escapeTags(record.getProcessID())).append("</processid>");
		// The message is placed in CDATA, while the other values are XML-escaped.
		messageBuffer.append("<message><![CDATA[").append(String.valueOf(record.getMessage()).replace("]]>", "]]]]><![CDATA[>")).append("]]></message>");
		return messageBuffer.toString();
	}
}

package com.valmeren.applicationconnector.ejb;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Metadata of one entity or session bean read from an ejb-jar.xml element.
 */
class EJBObjectMetaData
{
	private String ejbName; // this is the ejb-name
	private String remoteHomeName; // name of the home interface
	private String remoteName; // name of the EJB Object interface
	private String ejbClass; // name of the EJB class.
	private int type = EJB_TYPE_UNDEFINED;
	static final int EJB_TYPE_UNDEFINED = 0;
	static final int EJB_TYPE_ENTITY = 1;
	static final int EJB_TYPE_SESSION = 2;
	/**
	 * -1 means not set; for entity beans this field holds the persistence type, 1 for Container.
	 */
	private int sessionType = -1;
	private int transactionType = -1;

	static CordysLogger ejbLogger = CordysLogger.getCordysLogger(
						"Cordys.Integrator.ApplicationConnector.EJBCallService");

	EJBObjectMetaData()
	{
		super();
	}

	/**
	 * Each of ejb-name, home, remote and ejb-class must appear exactly once, otherwise an
	 * Exception is thrown.
	 */
	EJBObjectMetaData(int partOfEJBJarXML)
			   throws Exception
	{
		int[] selection;
		String ejbType = Node.getName(partOfEJBJarXML);

		if (ejbType != null)
		{
			ejbType = ejbType.trim();
		}
		else
		{
			throw new Exception("Improper Bean. Bean is Corrupted!!!!");
		}

		// partOfEJBJarXML is <entity> or <session> element
		selection = Find.match(partOfEJBJarXML, "?<ejb-name>");

		if (selection.length != 1)
		{
			if (ejbLogger.isWarningEnabled())
			{
				ejbLogger.warn("too less or too many tags of ejb-name found:" +
							   selection.length);
			}
			throw new Exception("too less or too many tags of ejb-name found");
		}
		ejbName = Node.getData(selection[0]);

		selection = Find.match(partOfEJBJarXML, "?<home>");

		if (selection.length != 1)
		{
			if (ejbLogger.isWarningEnabled())
			{
				ejbLogger.warn("too less or too many tags of home found:" + selection.length);
			}
			throw new Exception("too less or too many tags of  of home found");
		}
		remoteHomeName = Node.getData(selection[0]);

		selection = Find.match(partOfEJBJarXML, "?<remote>");

		if (selection.length != 1)
		{
			if (ejbLogger.isWarningEnabled())
			{
				ejbLogger.warn("too less or too many tags of remote found " + selection.length);
			}
			throw new Exception("too less or too many tags of  of remote found");
		}
		remoteName = Node.getData(selection[0]);

		selection = Find.match(partOfEJBJarXML, "?<ejb-class>");

		if (selection.length != 1)
		{
			if (ejbLogger.isWarningEnabled())
			{
				ejbLogger.warn("too less or too many tags of ejb-class found " + selection.length);
			}
			throw new Exception("too less or too many tags of ejb-class found:");
		}
		ejbClass = Node.getData(selection[0]);

		// Element names other than session or entity leave the type Undefined and the session and
		// transaction types at -1.
		if ("session".equalsIgnoreCase(ejbType))
		{
			type = EJB_TYPE_SESSION;
			handleSessionBeans(partOfEJBJarXML);
		}
		else if ("entity".equalsIgnoreCase(ejbType))
		{
			type = EJB_TYPE_ENTITY;
			handleEntityBeans(partOfEJBJarXML);
		}
		// The element is deleted once read, so it cannot be parsed a second time.
		Node.delete(partOfEJBJarXML);
	}

	/**
	 * This method handles the session elements.
	 *
	 * @param partOfEJBJarXML the session element
	 *
	 * @throws Exception if session-type or transaction-type is missing or duplicated
	 */
	private void handleSessionBeans(int partOfEJBJarXML)
							 throws Exception
	{
		int[] selection = null;
		selection = Find.match(partOfEJBJarXML, "?<session-type>");

		if (selection.length != 1)
		{
			if (ejbLogger.isWarningEnabled())
			{
				ejbLogger.warn("too less or too many tags of session-type found " + selection.length);
			}

			throw new Exception("too less or too many tags of session-type found:");
		}

		// Anything other than Stateful, case-insensitive, counts as stateless.
		if ("Stateful".equalsIgnoreCase(Node.getData(selection[0]).trim()))
		{
			sessionType = 1;
		}
		else
		{
			sessionType = 0;
		}

		selection = Find.match(partOfEJBJarXML, "?<transaction-type>");

		if (selection.length != 1)
		{
			if (ejbLogger.isWarningEnabled())
			{
				ejbLogger.warn("too less or too many tags of transaction-type found " + selection.length);
			}

			throw new Exception("too less or too many tags of transaction-type found:");
		}

		// Unlike the session type, this comparison is case-sensitive, so "container" counts as
		// Application.
		if ("Container".equals(Node.getData(selection[0]).trim()))
		{
			transactionType = 1;
		}
		else
		{
			transactionType = 0;
		}
	}

	/**
	 * This method handles the entity elements.
	 *
	 * @param partOfEJBJarXML the entity element
	 *
	 * @throws Exception if persistence-type is missing or duplicated
	 */
	private void handleEntityBeans(int partOfEJBJarXML)
							throws Exception
	{
		int[] selection = null;
		selection = Find.match(partOfEJBJarXML, "?<persistence-type>");

		if (selection.length != 1)
		{
			if (ejbLogger.isWarningEnabled())
			{
				ejbLogger.warn("too less or too many tags of persistence-type found " + selection.length);
			}

			throw new Exception("too less or too many tags of persistence-type found:");
		}

		if ("Container".equalsIgnoreCase(Node.getData(selection[0]).trim()))
		{
			sessionType = 1;
		}
		else
		{
			sessionType = 0;
		}
		// Entity beans report the persistence type as transaction type, so Container persistence
		// gives a Container transaction type.
		transactionType = sessionType;
	}

	/**
	 * returns name of the ejb
	 *
	 * @return the ejb-name
	 */
	String getName()
	{
		return ejbName;
	}

	/**
	 * return name of the home interface
	 *
	 * @return the home interface name
	 */
	String getRemoteHomeName()
	{
		return remoteHomeName;
	}

	/**
	 * returns name of the remote interface
	 *
	 * @return the remote interface name
	 */
	String getRemoteName()
	{
		return remoteName;
	}

	/**
	 * This method returns the name of the EJB class
	 *
	 * @return the EJB class name
	 */
	String getEjbClass()
	{
		return ejbClass;
	}

	/**
	 * returns EJB type
	 *
	 * @return Undefined, Entity or Session
	 */
	String getEJBType()
	{
		if (type == EJB_TYPE_UNDEFINED)
		{
			return "Undefined";
		}
		if (type == EJB_TYPE_ENTITY)
		{
			return "Entity";
		}
		return "Session";
	}

	/**
	 * returns Session type
	 *
	 * @return the session type, or the persistence type for entity beans
	 */
	String getSessionType()
	{
		// For entity beans 1 means CMP and 0 means BMP.
		if (type == EJB_TYPE_ENTITY)
		{
			if (sessionType == -1)
			{
				return "Undefined";
			}
			if (sessionType == 1)
			{
				return "CMP";
			}
			return "BMP";
		}

		// treat Undefined also as Session
		if (sessionType == -1)
		{
			return "Undefined";
		}
		else if (sessionType == 1)
		{
			return "Stateful";
		}
		else
		{
			return "Stateless";
		}
	}

	String getTransactionType()
	{
		if (transactionType == -1)
		{
			return "Undefined";
		}
		if (transactionType == 1)
		{
			return "Container";
		}
		return "Application";
	}
}

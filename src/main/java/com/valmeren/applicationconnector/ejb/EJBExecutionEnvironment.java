package com.valmeren.applicationconnector.ejb;

import com.valmeren.util.guid.Guid;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RMISecurityManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Holds the deployed bean metadata, the naming context and the EJBCall objects cached by Guid for
 * one connector instance.
 */
class EJBExecutionEnvironment
{
	private Context jndiContext = null;
	private Hashtable ejbObjectCache;
	private Hashtable execMetaDataCache;
	/**
	 * Maps Java type names to XML datatype names; a type counts as simple only if its name is a
	 * key here.
	 */
	private static Hashtable mappedDataTypes; // is assigned in the Static Block
	static CordysLogger ejbLogger = CordysLogger.getCordysLogger(
						"Cordys.Integrator.ApplicationConnector.EJBCallService");

	static
	{
		// Int the Static block is initialized all the possible mapping of datatypes.
		mappedDataTypes = new Hashtable();
		mappedDataTypes.put("java.lang.String", "string");
		mappedDataTypes.put("void", "void");
		mappedDataTypes.put("boolean", "boolean");
		mappedDataTypes.put("byte", "i1");
		mappedDataTypes.put("short", "i2");
		mappedDataTypes.put("int", "i4");
		mappedDataTypes.put("long", "i8");
		mappedDataTypes.put("float", "r4");
		mappedDataTypes.put("double", "r8");
		mappedDataTypes.put("java.util.Date", "dateTime");
		mappedDataTypes.put("java.math.BigDecimal", "number");
		// BigInteger maps to ui8 and BigDecimal to number, so both are treated as simple types in
		// interface listings.
		mappedDataTypes.put("java.math.BigInteger", "ui8");
	}

	/**
	 * Creates the execution environment with an empty EJBCall cache.
	 */
	EJBExecutionEnvironment()
	{

		if (ejbLogger.isDebugEnabled())
		{
			ejbLogger.debug("create EJBExecutionEnvironment");
		}
		// Only the call cache is created here; execMetaDataCache stays null until setEJBJars runs,
		// so getMetaData and getBeans fail with a NullPointerException if called before it.
		ejbObjectCache = new Hashtable();
	}

	/**
	 * This method set EJB Jars.
	 *
	 * @param ejbJarsClassPath path-separated list of EJB jar files
	 *
	 * @throws EJBExecutionEnvironmentException if the path is empty, contains a non-jar entry or a jar
	 *         cannot be read
	 */
	void setEJBJars(String ejbJarsClassPath)
				 throws EJBExecutionEnvironmentException
	{
		// A path of only whitespace is rejected like null, e.g. "  " gives this exception.
		if ((null == ejbJarsClassPath) || (0 == ejbJarsClassPath.trim().length()))
		{
			// no class path given
			throw new EJBExecutionEnvironmentException("Enterprise beans are not properly set in ClassPath");
		}
		String foundJar = null;
		JarFile jFile = null;
		EJBObjectMetaDataGenerator ejbMetaGen = null;

		// The class path is split on the path separator so that each jar file is processed separately.
		final String pathSeperator = System.getProperty("path.separator", ";");
		// Runs of separators yield no empty tokens, so "a.jar;;b.jar" is read as two jars.
		StringTokenizer st = new StringTokenizer(ejbJarsClassPath, pathSeperator);

		// No Token Available.
		if (!st.hasMoreTokens())
		{
			// Reached only when the path consists of separators alone, e.g. ";;"; the cache and
			// the naming context are left untouched.
			return;
		}
		else
		{
			// The old metadata is dropped before any jar is read, so a failure partway leaves only
			// the beans of the jars parsed so far.
			if (execMetaDataCache != null)
			{
				// Removes all the MetaData Cache to process new set jar files.
				execMetaDataCache.clear();
			}
			else
			{
				// Metadata from later jars overwrites earlier entries of the same bean name
				// through putAll.
				execMetaDataCache = new Hashtable();
			}
			// This generator is used across all jar files.
			ejbMetaGen = new EJBObjectMetaDataGenerator();
			while (st.hasMoreTokens())
			{
				foundJar = st.nextToken();
				// Only the suffix is checked, so "myjar" passes and a failure comes from opening
				// the JarFile instead.
				if (foundJar.endsWith("jar") == false)
				{
					// Every entry of the class path must be a jar file.
					if (ejbLogger.isWarningEnabled())
					{
						ejbLogger.warn("The given path does not contain jar files.");
					}
					throw new EJBExecutionEnvironmentException("Enterprise beans are not properly set in ClassPath");
				}

				try
				{
					if (ejbLogger.isDebugEnabled())
					{
						ejbLogger.debug("parse jarfile:" + foundJar);
					}
					// The JarFile is never closed in this method.
					jFile = new JarFile(foundJar);
					ejbMetaGen.parseJarFile(jFile);
					// The parseJarFile method return not the cache, the new object is to be retrieved from
					// the MetaDataGenerator using the getmethod.
					execMetaDataCache.putAll(ejbMetaGen.getMetaDataObjects());
				}
				catch (IOException ioEx)
				{
					if (ejbLogger.isWarningEnabled())
					{
						ejbLogger.warn(foundJar + " gives an IOException", ioEx);
					}
					throw new EJBExecutionEnvironmentException(ioEx.getMessage());
				}
			} // while more jars to be processed
			// set the Naming Context
			setNamingContext();
		} // else
	} // setEJBJars

	/**
	 * This method sets the name context
	 *
	 * @param context the naming context to use
	 */
	void setNamingContext(Context context)
	{
		this.jndiContext = context;
	} // setNamingContext

	/**
	 * This method is used to set the name context
	 *
	 * @throws EJBExecutionEnvironmentException if unable to set the context
	 */
	private void setNamingContext()
							throws EJBExecutionEnvironmentException
	{
		try
		{
			// Installs a process-wide security manager, if none is installed yet, before the context
			// is created; this affects the whole JVM, not just this environment.
			if (System.getSecurityManager() == null)
			{
				System.setSecurityManager(new RMISecurityManager());
			}
			jndiContext = new InitialContext();
		}
		catch (NamingException nEx)
		{
			if (ejbLogger.isErrorEnabled())
			{
				ejbLogger.error("getNamingContext: could not create the Context", nEx);
			}
			throw new EJBExecutionEnvironmentException("getNamingContext: could not create the Context due to:" +
													   nEx.getMessage());
		}
	} // setNamingContext

	/**
	 * This method returns the naming context
	 *
	 * @return the naming context, created if not yet present
	 *
	 * @throws EJBExecutionEnvironmentException if the context cannot be created
	 */
	Context getNamingContext() throws EJBExecutionEnvironmentException
	{
		// The context is created lazily on first use unless setEJBJars or
		// setNamingContext(Context) already set it.
		if (jndiContext == null)
		{
			if (ejbLogger.isDebugEnabled())
			{
				ejbLogger.debug("getNamingContext: return a newly created Context");
			}
			setNamingContext();
		}
		else
		{
			if (ejbLogger.isDebugEnabled())
			{
				ejbLogger.debug("getNamingContext: return existing Context");
			}
		}
		return jndiContext;
	} // getNamingContext

	/**
	 * This method return the metadata object associated with EJB bean
	 *
	 * @param ejbName name of the bean
	 *
	 * @return the metadata of the bean
	 *
	 * @throws EJBExecutionEnvironmentException if unable to get EJB MetaData
	 */
	EJBObjectMetaData getMetaData(String ejbName)
						   throws EJBExecutionEnvironmentException
	{
		EJBObjectMetaData tmpMD = null;
		if (ejbName == null)
		{
			throw new EJBExecutionEnvironmentException("Invalid bean name");
		}
		// Entries are keyed by ejb-name; a non-metadata value stored under the name would cause a
		// ClassCastException here.
		tmpMD = (EJBObjectMetaData) execMetaDataCache.get(ejbName);
		if (tmpMD == null)
		{
			if (ejbLogger.isErrorEnabled())
			{
				ejbLogger.error("Metadata for " + ejbName + " not found.");
			}
			throw new EJBExecutionEnvironmentException("metadata for " + ejbName + " not found");
		}
		return tmpMD;
	} // getMetaData

	/**
	 * Cached lazily by startCall and getInterfaceInfo; concurrent first use can load it twice,
	 * which gives the same Class.
	 */
	static Class stringClass;

	/**
	 * This method returns the EJBCall Object for this class
	 *
	 * @param ejbName Name of the EJBBean
	 *
	 * @return EJBCall the new call bound to this environment
	 *
	 * @throws EJBExecutionEnvironmentException if the bean is unknown or the call cannot be created
	 */
	EJBCall startCall(String ejbName)
			   throws EJBExecutionEnvironmentException
	{
		Class ejbCallClass;
		EJBCall tbReturned = null;
		Constructor constructor;

		// Unlike getMetaData, an empty name is rejected here as well as null.
		if ((ejbName == null) || (ejbName.length() == 0))
		{
			throw new EJBExecutionEnvironmentException("Invalid bean name");
		}

		// this will check the ejb class in the execMetaDataCache. It not found it will throw
		// EJBExecutionEnvironmentException
		getMetaData(ejbName);
		try
		{
			if (ejbLogger.isDebugEnabled())
			{
				ejbLogger.debug("Loading the EJBCall class " + ejbName);
			}
			// Reflection is used although the class is referenced directly; its constructor must
			// take a single String, the bean name.
			ejbCallClass = Class.forName("com.valmeren.applicationconnector.ejb.EJBCall");
			constructor = ejbCallClass.getDeclaredConstructor((stringClass == null)
															  ? (stringClass =
																 loadClass("java.lang.String")) : stringClass);
			tbReturned = (EJBCall) constructor.newInstance(new Object[]
														   {
															   ejbName
														   });
			tbReturned.setExecutionEnvironment(this);
		}
		catch (ClassNotFoundException cnfEx)
		{
			if (ejbLogger.isErrorEnabled())
			{
				ejbLogger.error("EJBCall class not found.", cnfEx);
			}
			throw new EJBExecutionEnvironmentException(cnfEx.getMessage());
		}
		catch (InstantiationException iEx)
		{
			if (ejbLogger.isErrorEnabled())
			{
				ejbLogger.error("Unable to instantiate EJBCall class.", iEx);
			}
			throw new EJBExecutionEnvironmentException(iEx.getMessage());
		}
		catch (IllegalAccessException iaEx)
		{
			if (ejbLogger.isErrorEnabled())
			{
				ejbLogger.error("Unable to access the EJBCall class.", iaEx);
			}
			throw new EJBExecutionEnvironmentException(iaEx.getMessage());
		}
		catch (InvocationTargetException itEx)
		{
			if (ejbLogger.isErrorEnabled())
			{
				ejbLogger.error("Unable to invoke the constructor of the EJBCall class.", itEx);
			}
			throw new EJBExecutionEnvironmentException(itEx.getMessage());
		}
		catch (NoSuchMethodException nsmEx)
		{
			if (ejbLogger.isErrorEnabled())
			{
				ejbLogger.error("No constructor found for EJBCall class.", nsmEx);
			}
			throw new EJBExecutionEnvironmentException(nsmEx.getMessage());
		}
		catch (Exception ex)
		{
			if (ejbLogger.isErrorEnabled())
			{
				ejbLogger.error("Unknown Exception.", ex);
			}
			throw new EJBExecutionEnvironmentException("Unknown Exception." + ex.getMessage());
		}
		return tbReturned;
	} // startCall

	/**
	 * This method adds the EJBCall object to the cache (hashtable)
	 *
	 * @param key key of the call
	 * @param ejbCall the call to cache
	 *
	 * @throws EJBExecutionEnvironmentException Improper key-value pairs.
	 */
	void addEJBCall(Guid key, EJBCall ejbCall)
					 throws EJBExecutionEnvironmentException
	{
		if ((key == null) || (ejbCall == null))
		{
			throw new EJBExecutionEnvironmentException("Improper key-value pairs");
		}
		// An existing entry is kept and the new call is silently ignored, so the first call stored
		// under a key wins.
		if (ejbObjectCache.containsKey(key))
		{
			return;
		}
		ejbObjectCache.put(key, ejbCall);
	} // addEJBCall

	/**
	 * This method returns the EJBCall Object based on the key provided. If not found throws
	 * EJBExecutionEnvironmentException
	 *
	 * @param key key of the call
	 *
	 * @return EJBCall the cached call
	 *
	 * @throws EJBExecutionEnvironmentException if the key is null or unknown
	 */
	EJBCall getEJBCall(Guid key)
					throws EJBExecutionEnvironmentException
	{
		if (key == null)
		{
			throw new EJBExecutionEnvironmentException("Improper key value");
		}

		// ejbObjectCache will not be null as it is initialized in the Constructor.
		if (ejbObjectCache.containsKey(key))
		{
			return (EJBCall) ejbObjectCache.get(key);
		}

		// Unknown keys are an error rather than a null result.
		throw new EJBExecutionEnvironmentException("Object with key " + key.toString() + " does not exist");
	} // getEJBCall

	/**
	 * Return beans configured in this server.
	 *
	 * @param type Bean type.
	 * @param response Response node
	 *
	 * @throws EJBExecutionEnvironmentException declared for callers
	 */
	void getBeans(String type, int response)
		   throws EJBExecutionEnvironmentException
	{
		int node;
		int tupleNode;
		int oldNode;
		Document document;
		Enumeration enums;
		String beanType;
		String beanName;
		EJBObjectMetaData tmpMetaData;

		// One tuple/old pair is always written, even when no beans match.
		enums = execMetaDataCache.keys();
		document = Node.getDocument(response);
		tupleNode = document.createElement("tuple", response);
		oldNode = document.createElement("old", tupleNode);

		while (enums.hasMoreElements())
		{
			beanName = (String) enums.nextElement();

			Object obj = execMetaDataCache.get(beanName);
			// Matching of type is skipped for plain string entries, so they are listed under any
			// requested type.
			if (obj instanceof String)
			{
				// a plain string entry has no metadata, so it is listed with type None
				node = document.createTextElement("bean", beanName, oldNode);
				Node.setAttribute(node, "type", "None");
			}
			else
			{
				if (obj instanceof EJBObjectMetaData)
				{
					tmpMetaData = (EJBObjectMetaData) obj;
				}
				else
				{
					// neither a string nor metadata: skip it
					continue;
				}
				beanType = tmpMetaData.getEJBType();
				// Matching is case-insensitive against "Entity", "Session" or "Undefined".
				if (type.equalsIgnoreCase(beanType))
				{
					node = document.createTextElement("bean", beanName, oldNode);
					Node.setAttribute(node, "type", tmpMetaData.getSessionType());
				}
			}
		}
	} // getBeans

	/**
	 * Returns informations about a bean.
	 *
	 * @param beanName Name of the bean.
	 * @param response Response node
	 *
	 * @throws EJBExecutionEnvironmentException if any exception to get the bean informations.
	 */
	void getBeanInfo(String beanName, int response)
			  throws EJBExecutionEnvironmentException
	{
		Document document;
		int tupleNode;
		int oldNode;
		int node;
		EJBObjectMetaData tmpMetaData;

		// the Bean name is not present in the request. so no Info of the bean can be provided
		if (null == beanName || "".equals(beanName))
		{
			throw new EJBExecutionEnvironmentException("Bean name is missing. Must Specify the Bean Name.");
		}

		tmpMetaData = getMetaData(beanName);

		// this is check for the unexpected null MetaData object
		if (tmpMetaData == null)
		{
			if (ejbLogger.isWarningEnabled())
			{
				ejbLogger.warn("Metadata is not avaialble for bean " + beanName);
			}
			throw new EJBExecutionEnvironmentException("Metadata is not avaialble for bean " + beanName);
		}

		document = Node.getDocument(response);
		tupleNode = document.createElement("tuple", response);
		oldNode = document.createElement("old", tupleNode);
		// The bean name becomes an element name, so it must be a valid XML name.
		node = document.createElement(beanName, oldNode);
		document.createTextElement("home", tmpMetaData.getRemoteHomeName(), node);
		document.createTextElement("remote", tmpMetaData.getRemoteName(), node);
		document.createTextElement("ejbClass", tmpMetaData.getEjbClass(), node);

		String beanType = tmpMetaData.getEJBType();

		document.createTextElement("ejbtype", beanType, node);
		document.createTextElement("session-type", tmpMetaData.getSessionType(), node);
		document.createTextElement("transaction-type", tmpMetaData.getTransactionType(), node);
	} // getBeanInfo

	/**
	 * Returns informations about Interface class.
	 *
	 * @param beanName Name of the bean.
	 * @param className Name of the class.
	 * @param response Response Node.
	 *
	 * @throws EJBExecutionEnvironmentException If any exception to get the interface information.
	 */
	void getInterfaceInfo(String beanName, String className, int response)
				   throws EJBExecutionEnvironmentException
	{
		try
		{
			// the interface name is not present in the request. so no Info of the Interface name can be
			// found.
			if (null == className || "".equals(className))
			{
				throw new EJBExecutionEnvironmentException("Interface name is missing. Improper request.");
			}

			EJBObjectMetaData tmpMetaData = getMetaData(beanName);
			if (tmpMetaData == null)
			{
				if (ejbLogger.isWarningEnabled())
				{
					ejbLogger.warn("Metadata is not avaialble for bean " + beanName);
				}
				throw new EJBExecutionEnvironmentException("Metadata is not avaialble for bean " + beanName);
			}

			// Check whether the requested interface belongs to bean.
			if (!(className.equals(tmpMetaData.getRemoteName())) &&
				!(className.equals(tmpMetaData.getRemoteHomeName())))
			{
				throw new EJBExecutionEnvironmentException("Invalid Interface " + className + " for " + beanName);
			}

			boolean isHomeInterface = false;

			// Loaded with this class's loader, so the interface must be on the connector's
			// classpath.
			Class interfaceObject = Class.forName(className);
			if (Class.forName("javax.ejb.EJBHome").isAssignableFrom(interfaceObject))
			{
				isHomeInterface = true;
			}

			// Only methods declared on the interface itself are listed; inherited ones are not.
			Method[] methodList = interfaceObject.getDeclaredMethods();

			Document document = Node.getDocument(response);
			int tupleNode = document.createElement("tuple", response);

			int oldNode = document.createElement("old", tupleNode);

			int classNode = document.createElement(className, oldNode);

			int methodsNode = document.createElement("methods", classNode);

			for (int i = 0; i < methodList.length; i++)
			{
				boolean isHomeReturnRemote = false;

				// on a home interface only the methods returning the remote interface are listed
				if (isHomeInterface)
				{
					// Home methods are kept only when they return the remote interface, e.g.
					// create methods; their return is reported as string.
					if (!methodList[i].getReturnType().getName().equals(tmpMetaData.getRemoteName()))
					{
						continue;
					}
					isHomeReturnRemote = true;
				}

				// Other methods are kept only when the return type has a mapped XML datatype.
				if ((!isHomeReturnRemote) &&
					(!checkForPrimitive(methodList[i].getReturnType())))
				{
					continue;
				}

				Class[] methodParameters = methodList[i].getParameterTypes();
				int methodNode = document.createElement("method", methodsNode);

				document.createTextElement("signature", methodList[i].toString(), methodNode);

				document.createTextElement("name", methodList[i].getName(), methodNode);

				if (isHomeReturnRemote)
				{
					document.createTextElement("returntype",
											   getxmlDatatype((stringClass == null)
															  ? (stringClass =
																 loadClass("java.lang.String")) : stringClass),
											   methodNode);
				}
				else
				{
					document.createTextElement("returntype",
											   getxmlDatatype(methodList[i].getReturnType()),
											   methodNode);
				}

				int parametersElement = document.createElement("parameters", methodNode);

				boolean objectFlag = false;

				for (int j = 0; j < methodParameters.length; j++)
				{
					Class parameter = methodParameters[j];
					boolean datatypeOfParam = checkForPrimitive(parameter);

					// The method element is already attached; it is deleted after the loop rather
					// than skipped.
					if (!datatypeOfParam)
					{
						objectFlag = true; // got the user define pojo parameter hence delete it
						break;
					}

					int eachParameterElement = document.createElement("parameter");
					int eachParamNameElement = document.createElement("name");

					// Parameter names are derived from the type, e.g. int gives "intParam" and
					// java.util.Date gives "dateTimeParam"; parameters of the same type get the
					// same name.
					if (parameter.getName().equals("java.lang.String"))
					{
						int eachParamNameValue = document.createText("stringParam");
						Node.appendToChildren(eachParamNameValue, eachParamNameElement);
						Node.appendToChildren(eachParamNameElement, eachParameterElement);
					}
					else if (parameter.getName().equals("java.util.Date"))
					{
						int eachParamNameValue = document.createText("dateTimeParam");
						Node.appendToChildren(eachParamNameValue, eachParamNameElement);
						Node.appendToChildren(eachParamNameElement, eachParameterElement);
					}
					else
					{
						int eachParamNameValue =
							document.createText(parameter.getName() + "Param");
						Node.appendToChildren(eachParamNameValue, eachParamNameElement);
						Node.appendToChildren(eachParamNameElement, eachParameterElement);
					}

					int eachParamDatatypeElement = document.createElement("datatype");
					String parameterDatatype = getxmlDatatype(parameter);

					int eachParamDatatypeElementValue = document.createText(parameterDatatype);
					Node.appendToChildren(eachParamDatatypeElementValue,
										  eachParamDatatypeElement);
					Node.appendToChildren(eachParamDatatypeElement, eachParameterElement);
					Node.appendToChildren(eachParameterElement, parametersElement);
				} // for parameters
				// if any one of the parameter is neither remote object's nor home's and also a
				// user define pojo then we need to delete that method node
				if (objectFlag)
				{
					Node.delete(methodNode);
				}
			} // for methods
		} // try
		catch (ClassNotFoundException e)
		{
			throw new EJBExecutionEnvironmentException(e.getMessage());
		}
		catch (SecurityException e)
		{
			throw new EJBExecutionEnvironmentException(e.getMessage());
		}
	} // for getInterfaceInfo


	/**
	 * This method is used to check the response type param is the simple data type.
	 *
	 * @param dataTypeClazz the class to check
	 *
	 * @return true if the class has a mapped XML datatype
	 */
	private static boolean checkForPrimitive(Class dataTypeClazz)
	{
		return mappedDataTypes.containsKey(dataTypeClazz.getName());
	}

	/**
	 * Returns the XML datatype mapped to the given class, or an empty string if there is none.
	 *
	 * @param dataTypeClazz the class to map
	 *
	 * @return the mapped XML datatype
	 */
	private String getxmlDatatype(Class dataTypeClazz)
	{
		String dataType;

		dataType = dataTypeClazz.getName();

		if (mappedDataTypes.containsKey(dataType))
		{
			// returns the corresponding mapped XML datatype value.
			return (String) mappedDataTypes.get(dataType);
		}

		// Unmapped classes yield an empty datatype.
		return "";
	} // for getxmlDatatype

	/**
	 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
	 *
	 * @param className fully qualified class name
	 *
	 * @return the loaded class
	 */
	/*package*/ static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfEx)
		{
			// Turns the checked exception into an Error so the lazy stringClass initialisers need
			// no try.
			throw new NoClassDefFoundError(cnfEx.getMessage());
		}
	} // loadClass
}

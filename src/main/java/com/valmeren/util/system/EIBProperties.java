package com.valmeren.util.system;

import com.valmeren.util.spy.Spy;

import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class is used to read and write properties for the Cordys Integration Bus application. The properties
 * are read from the file wcp.properties (or a user specific &lt;user&gt;_wcp.properties) in the user's home
 * directory, the installation directory or the system root directory.
 * The system root directory is:
 * GNU Linux  - /opt/etc
 * Windows    - c:\winnt
 */
public class EIBProperties {

	/**
	 * This class provides a standard implementation of a {@link PropertiesLoader}. It loads the properties
	 * file according to the following rules:<br>
	 * <ul>
	 * <li> the user's home directory
	 * <li> the installation directory
	 * <li> the system root directory
	 * </ul>
	 */
	public static class StandardPropertiesLoader implements PropertiesLoader {
		/**
		 * Field initializers run before the constructor body, so this set starts as
		 * System.getProperties() with the default parser entry added; loaded files then write
		 * straight into the system properties.
		 */
		private Properties propertySet = getDefaults();
		/**
		 * The order gives the search precedence: home directory, then installation directory, then
		 * system root.
		 */
		protected final String[] filePaths = { System.getProperty("user.home"),
				getInstallDir(), getSystemRoot() };

		/**
		 * Loads the base properties file but also looks for a user override and uses it if it exists
		 * 
		 * @param fileNames
		 */
		public StandardPropertiesLoader(String[] fileNames) {
			// Static field set from an instance constructor, so the last loader built decides
			// which file saveProperty writes to.
			loadedPropertiesFileName = null;
			// For each name, the user file is tried in every directory before the plain file; the
			// first file found ends the constructor, so later names are not read. Example for
			// wcp.properties: <user>_wcp.properties in home, install and root, then wcp.properties
			// in the same three.
			for (int j = 0; j < fileNames.length; j++) {
				String fileName = fileNames[j];
				String user = System.getProperty("user.name");
				if (user != null && user.length() > 0) {
					String userFileName = new StringBuffer().append(user)
							.append("_").append(fileName).toString();
					for (int i = 0; i < filePaths.length; i++) {
						if (loadProperties(new StringBuffer().append(
								filePaths[i]).append(File.separator).append(
								userFileName).toString(), propertySet)) {
							loadedPropertiesFileName = new StringBuffer()
									.append(filePaths[i]).append(
											File.separator).append(
											userFileName).toString();
							return; // Found property file to load
						}
					}
				}

				for (int i = 0; i < filePaths.length; i++) {
					if (loadProperties(new StringBuffer().append(filePaths[i])
							.append(File.separator).append(fileName)
							.toString(), propertySet)) {
						loadedPropertiesFileName = new StringBuffer().append(
								filePaths[i]).append(File.separator).append(
								fileName).toString();
						return; // Found property file to load
					}
				}
			}
		}

		public Properties getProperties() {
			return propertySet;
		}

		public String getProperty(String propertyName) {
			return propertySet.getProperty(propertyName);
		}

		/**
		 * This attempts to load properties from the given file path into the passed in default properties.
		 * 
		 * @param filePath
		 * @param defaultProperties
		 * @return boolean true if successful
		 */
		protected boolean loadProperties(String filePath,
				Properties defaultProperties) {
			Properties properties = defaultProperties;
			try {
				File file = new File(filePath);
				int loop = 0;
				// A file that exists but cannot be read is retried up to three times, one second
				// apart, so a locked file costs about three seconds before the next path is tried.
				while (file.exists() && loop < 3) {
					if (file.canRead()) {
						InputStream in = new BufferedInputStream(
								new FileInputStream(file));
						// Loads into the passed set, replacing existing keys; the stream is not
						// closed if load throws.
						properties.load(in);
						in.close();
						return true;
					}

					loop++;

					try {
						Thread.currentThread();
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						// there's really no action to be taken here
					}
				}
			} catch (IOException ex) {
				// there's no need to do anything in this case
			}

			return false;
		}

		/**
		 * Gets the default properties
		 * 
		 * @return Properties object containing default properties
		 */
		protected Properties getDefaults() {
			// Loading this into the system properties overwrites any org.xml.sax.parser value
			// already set.
			String defaults = "org.xml.sax.parser=com.jclark.xml.sax.Driver";

			try {
				Properties properties = System.getProperties();

				InputStream in = new ByteArrayInputStream(defaults.getBytes());
				properties.load(in);
				in.close();

				return properties;
			} catch (IOException ex) {
				// An in-memory stream is not expected to fail, so an IOException here is reported
				// as an error rather than passed on.
				throw new UnknownError(new StringBuffer().append(
						"IOException while reading from a String: ").append(
						ex).toString());
			}
		}
	}

	/**
	 * This interface lists the methods a properties loader must implement
	 */
	public interface PropertiesLoader {

		/**
		 * This returns a {@link Properties} object with the set of merged properties
		 * 
		 * @return properties object
		 */
		public Properties getProperties();

		/**
		 * This returns the value of the given property
		 * 
		 * @param propertyName
		 * @return the property value for the given name
		 */
		public String getProperty(String propertyName);

	}

	private static PropertiesLoader propertiesLoader = null;
	private static boolean loaderInstalled = false;
	protected static String loadedPropertiesFileName = null;

	public static final String PROPERTIES_FILE = "wcp.properties";

	// these static strings are the standard LDAP client keys

	public static final String LDAP_SERVER = "ldap.server";

	public static final String LDAP_PORT = "ldap.port";

	public static final String LDAP_USER = "ldap.user";

	public static final String LDAP_PASSWORD = "ldap.password";

	public static final String LDAP_CACHE_SIZE = "ldap.cache.size";

	public static final String LDAP_CACHE_TIMEOUT = "ldap.cache.timeout";

	public static final String LDAP_ROOT = "ldap.root";

	public static final String CACHE_SIZE = "ldap.cache.size";

	public static final String CACHE_TIMEOUT = "ldap.cache.timeout";

	public static final String DIRECTORY_PORT = "ldap.port";

	public static final String DIRECTORY_ROOT = "ldap.root";

	public static final String COMPONENT = "bus.component";

	public static final String SAX_PARSER = "org.xml.sax.parser";

	public static final String GUID_FACTORY = "bus.services.guid.GuidFactory";

	public static final String MAX_READERS = "bus.connection.max.readers";

	public static final String DEFAULT_PROTOCOL = "bus.default.protocol";

	public static final String DEFAULT_CONNECTION_POINT = "bus.default.connection.uri";

	public static final String DEFAULT_TIMEOUT = "bus.bdf.manager.timeout";

	public static final String DEFAULT_ITERATOR_SIZE = "bus.bdf.iterator.size";

	public static final String QUEUE_READ_TIMEOUT = "bus.queue.read.timeout";

	public static final String DEFAULT_BACKEND = "bus.default.backend";

	public static final String USER = "user.name";

	public static final String INSTALL_DIR = "CORDYS_INSTALL_DIR";

	public static final String WEB_DIR = "web.root";

	public static final String SPY_PUBLISH = "bus.spy.publish";

	public static final String SPY_FILE = "bus.spy.file";

	public static final String UNICODE_FONT = "Arial Unicode MS";

	/**
	 * Loads the properties when the class is initialized
	 */
	static {
		load();
	}

	/**
	 * Only one loader may be installed; a second call throws.
	 */
	public static void setLoader(PropertiesLoader pl) {
		if (loaderInstalled) {
			throw new IllegalStateException("Properties loader is already set");
		}
		loaderInstalled = true;
		EIBProperties.propertiesLoader = pl;
	}

	/**
	 * Loads the properties
	 */
	private static void load() {
		if (propertiesLoader == null) {
			propertiesLoader = new StandardPropertiesLoader(
					new String[] { PROPERTIES_FILE });
		}
	}

	/**
	 * This merges the given firstSet of properties with the secondSet. If the properties are already defined in
	 * the first set, it overrides the values with those from the second set.
	 * 
	 * @param firstSet
	 * @param secondSet
	 * @return merged property set
	 */
	private static Properties mergePropertySets(Properties firstSet,
			Properties secondSet) {
		// The merge happens in place: firstSet itself is changed and returned.
		Properties mergedSet = firstSet;
		Enumeration e = secondSet.propertyNames();

		while (e.hasMoreElements()) {
			String propertyName = (String) e.nextElement();
			mergedSet.put(propertyName, secondSet.getProperty(propertyName));
		}
		return mergedSet;
	}

	/**
	 * This returns the value for the given property name. If the property is not defined, this returns null.
	 * 
	 * @param propertyName
	 *            The name of the property
	 * @return the property value as a String
	 */
	public static String getProperty(String propertyName) {
		load(); // be sure we are loaded before doing this

		String propertyValue = propertiesLoader.getProperty(propertyName);
		return propertyValue;
	}

	/**
	 * This returns the value for the given property name. If the property is not defined, this returns the given
	 * default value.
	 * 
	 * @param propertyName
	 *            The name of the property
	 * @param defaultValue
	 *            Default value...
	 * @return the property value as a String
	 */
	public static String getProperty(String propertyName, String defaultValue) {
		String propertyValue = getProperty(propertyName);
		return (propertyValue == null) ? defaultValue : propertyValue;
	}

	/**
	 * Returns the properties in the property set. NOTE: Changes done to the properties set returned by this
	 * call will not be persisted. To save any change, you have to call {@link #saveProperties}.
	 * 
	 * @return Properties The properties defined in the properties file
	 */
	public static Properties getProperties() {
		load(); // be sure we are loaded before doing this

		return propertiesLoader.getProperties();
	}

	/**
	 * Retrieve a boolean property
	 * 
	 * @param sPropName
	 *            Name of the property
	 * @return boolean
	 */
	public static boolean getBoolean(String sPropName) {
		// Only a value equal to "true", ignoring case, gives true; a missing or any other value
		// gives false.
		return (new Boolean(EIBProperties.getProperty(sPropName, "false")))
				.booleanValue();
	}

	/**
	 * Retrieve an integer property
	 * 
	 * @param name
	 *            Name of the property
	 * @return the Integer value, or null if it is not set or not a number
	 */
	public static Integer getInteger(String name) {
		return getInteger(name, null);
	}

	public static Integer getInteger(String name, int val) {
		return getInteger(name, new Integer(val));
	}

	/**
	 * A missing or non-numeric value returns val unchanged, which may be null.
	 */
	public static Integer getInteger(String name, Integer val) {
		String propertyValue = getProperty(name);
		Integer retVal = val;

		if (propertyValue != null) {
			try {
				retVal = new Integer(propertyValue);
			} catch (NumberFormatException ex) {
			}
		}

		return retVal;
	}

	/**
	 * Loads the properties from a properties file.
	 * 
	 * @param fileName
	 *            The name of the properties file.
	 * @return The properties in the file.
	 */
	public synchronized static Properties loadPropertiesFromFile(
			String fileName) throws IOException {
		Properties op = new Properties();
		File file = new File(fileName);

		// An unreadable file is reported as locked.
		if (file.canRead()) {
			FileInputStream propertiesFileStream = new FileInputStream(fileName);
			op.load(propertiesFileStream);

			int loop = 0;
			// While nothing has been loaded, reads the same stream again up to three times, one
			// second apart; an empty file therefore takes about three seconds to return.
			while (op.isEmpty() && loop < 3) {
				// retry up to three times, sleeping one second before
				// loading the properties again
				loop++;

				try {
					Thread.currentThread();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				op.load(propertiesFileStream);
			}

			propertiesFileStream.close();
			return op;
		} else {
			throw new IOException("File locked for reading");
		}
	}

	/**
	 * Saves the given property set to the properties file.
	 * 
	 * @param np
	 *            The new property set
	 * @param fileName
	 *            The name of the properties file
	 */
	public synchronized static void savePropertiesToFile(Properties np,
			String fileName) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Properties.save writes the header comment and a timestamp line before the entries.
		np.save(bos, "EIB Properties");

		// Converts the output to platform line separators before the native write.
		String str = getStringWithNewlines(bos.toString());

		bos.close();

		byte[] byteArray = str.getBytes();
		int sizeOfBytes = byteArray.length;
		int ret = Native.writeToFileWithLock(fileName, byteArray,
				sizeOfBytes);

		if (ret < 0) {
			String error = null;

			switch (ret) {
			case -1:
				error = "File lock failed";
				break;
			case -2:
				error = "File write failed";
				break;
			case -3:
				error = "File unlock failed";
				break;
			default:
				error = "Saving properties file failed";
			}
			if (Spy.active) {
				Spy.send("WCP", new StringBuffer().append(error).append(":")
						.append(fileName).toString());
			}
			throw new IOException(new StringBuffer().append("Exception:")
					.append(error).append(": ").append(fileName).toString());
		} else {
			if (Spy.active) {
				Spy.send("WCP", new StringBuffer().append(
						"Save properties file: ").append(fileName).toString());
			}
		}

	}

	/**
	 * Converts a properties string to one in which each line ends in the platform line separator.
	 * 
	 * @param props
	 *            The string to convert.
	 * @return The converted string.
	 */
	private static String getStringWithNewlines(String props) throws IOException {
		StringBuffer buf = new StringBuffer();
		String lineSep = System.getProperty("line.separator");

		int op = 0;

		// Example on Windows: "a=1\nb=2\n" becomes "a=1\r\nb=2\r\n\r\n". The empty tail after the
		// last newline still gets a separator.
		for (int nl = props.indexOf('\n'); nl >= 0; nl = props.indexOf('\n',
				op)) {
			buf.append(new StringBuffer().append(props.substring(op, nl))
					.append(lineSep).toString());

			op = nl + 1;
		}

		// The last line might not contain a return.
		buf.append(new StringBuffer().append(props.substring(op)).append(
				lineSep).toString());

		return buf.toString();
	}

	/**
	 * Saves the given property's name and value pair to the property file.
	 * 
	 * @param name
	 *            The property's name.
	 * @param value
	 *            The property's value.
	 */
	public static void saveProperty(String name, String value)
			throws IOException {
		// A null or blank value removes the key from both the runtime set and the file set;
		// otherwise both are updated.
		String fileToSave = loadedPropertiesFileName;

		Properties mp;
		if (loadedPropertiesFileName != null) {
			mp = loadPropertiesFromFile(loadedPropertiesFileName);

			Properties rp = getProperties();

			if ((value == null) || (value.trim().length() == 0)) {
				if (Spy.active) {
					Spy.send("WCP", new StringBuffer().append(
							"Delete property: ").append(name).toString());
				}

				rp.remove(name);
				mp.remove(name);
			} else {
				if (Spy.active) {
					Spy.send("WCP", new StringBuffer().append(
							"Update property (Runtime/Persistent): ").append(
							name).append("=").append(value).toString());
				}

				rp.put(name, value);
				mp.put(name, value);
			}
			fileToSave = loadedPropertiesFileName;
		} else {
			// Without a loaded file, the written set holds only this property and goes to the
			// default file location.
			mp = new Properties();
			if (value != null) {
				Spy.send("WCP", new StringBuffer().append(
						"Update property (Persistent): ").append(name).append(
						"=").append(value).toString());
				mp.put(name, value);
			}
			fileToSave = getDefaultPropertiesFileName();
		}

		savePropertiesToFile(mp, fileToSave);
	}

	/**
	 * Saves the given properties to the loaded properties file and the runtime property set.
	 */
	public static void saveProperties(Properties np) throws IOException {
		// Entries in np are copied into both the runtime set and the re-read file set, overriding
		// existing keys.
		if (loadedPropertiesFileName != null) {
			Properties mp = loadPropertiesFromFile(loadedPropertiesFileName);

			Properties rp = getProperties();
			Enumeration e = np.propertyNames();

			while (e.hasMoreElements()) {
				String propertyName = (String) e.nextElement();

				rp.put(propertyName, np.getProperty(propertyName));
				mp.put(propertyName, np.getProperty(propertyName));
			}

			savePropertiesToFile(mp, loadedPropertiesFileName);
		} else {
			savePropertiesToFile(np, getDefaultPropertiesFileName());
		}
	}

	/**
	 * Gets the directory where the Cordys Integration Bus has been installed.
	 * 
	 * @return The saved installation directory.
	 */
	public static String getInstallDir() {
		// The native variable wins; the system property is used only when it returns null.
		String installDir = Native.getVariable(INSTALL_DIR);

		if (installDir == null) {
			installDir = System.getProperty(INSTALL_DIR);
		}

		return installDir;
	}

	public static void setInstallDir(String installDir) {
		Native.setVariable(INSTALL_DIR, installDir);
	}

	/**
	 * Returns an empty string when os.name is not set.
	 */
	public static String getSystemRoot() {
		String osName = System.getProperty("os.name");
		if (osName != null) {
			if (osName.startsWith("Windows")) {
				return "c:\\winnt";
			} else {
				return "/opt/etc";
			}
		}
		return "";
	}

	/**
	 * Returns the path where the Web files are stored, or an empty string if it is not set.
	 * 
	 * @return The path
	 */
	public static String getWebDir() {
		return getProperty(WEB_DIR, "");
	}

	public static void setWebDir(String webDir) {
		try {
			saveProperty(WEB_DIR, webDir);
		} catch (IOException ioe) {
		}
	}

	/**
	 * Returns the LDAP server set in the properties
	 */
	public static String getLDAPServer() {
		return getProperty(LDAP_SERVER, "");
	}

	public static void setLDAPServer(String ldapServer) {
		try {
			saveProperty(LDAP_SERVER, ldapServer);
		} catch (IOException ioe) {
		}
	}

	/**
	 * Returns the default location for the saved properties file.
	 * 
	 * @return File name appropriate for the OS.
	 */
	public static String getDefaultPropertiesFileName() {
		load(); // be sure we are loaded before doing this

		String installDir = getInstallDir();

		// With no installation directory, the file goes to the system root instead.
		if (installDir == null) {
			installDir = getSystemRoot();
		}

		return new StringBuffer().append(installDir).append(File.separator)
				.append(PROPERTIES_FILE).toString();
	}

	/**
	 * @return the loadedPropertiesFileName
	 */
	public static String getLoadedPropertiesFileName() {
		load(); // be sure we are loaded before doing this

		return loadedPropertiesFileName;
	}

	/**
	 * This returns the font name to use to display unicode characters
	 * 
	 * @return the font name - this is the font defined by <code>UNICODE_FONT</code> if it exists, otherwise it
	 *         returns the dialog font name to use default fonts
	 */
	public static String getFontName() {
		Font font = Font.decode(UNICODE_FONT);
		// Font.decode falls back to a default font for an unknown name, so the name is compared to
		// see whether the font exists.
		if (font.getName().equals(UNICODE_FONT)) {
			return UNICODE_FONT;
		} else {
			return "dialog";
		}
	}

	/**
	 * Sets the user name into the property set when a validator is configured.
	 * 
	 * @param username
	 */
	public static void setUserName(String username) {
		// The user name is put into the runtime properties only when a validator property is
		// configured.
		if (getProperty("com.valmeren.web.soap.Validator", null) != null) {
			getProperties().put(USER, username);
		}
	}
}

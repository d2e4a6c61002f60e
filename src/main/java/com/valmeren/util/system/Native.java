package com.valmeren.util.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class wraps native calls.
 */
public class Native {

    /**
     * This method converts a
     * base64 string into an array of bytes.
     * 
     * @param base64String the base64 encoded string to be decoded
     * @param stringLength the number of bytes in the base64String
     * @return byte array holding the decoded content
     */  
    public static byte[] decodeBinBase64(byte[] base64String, int stringLength) {
        return java.util.Base64.getMimeDecoder().decode(
                new String(base64String, 0, stringLength, java.nio.charset.StandardCharsets.ISO_8859_1));
    }
    
    /**
     * This method converts an
     * array of bytes into base64 encoded bytes.
     *
     * @param binaryBuffer is an array of bytes to be mapped into the Base64
     *      character encoding format
     * @param bufferSize is the number of octets in binaryBuffer
     *
     * @return a byte array holding the base64 encoding
     */  
    public static byte[] encodeBinBase64(byte[] binaryBuffer, int bufferSize) {
        byte[] data = new byte[bufferSize];
        System.arraycopy(binaryBuffer, 0, data, 0, bufferSize);
        return java.util.Base64.getEncoder().encode(data);
    }
    
    /**
     * Generates a GUID.
     * 
     * @return A guid string.
     */
    public static String createGuid() {
        return java.util.UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Returns the id of the current process.
     * 
     * @return the process id
     */
    public static int getProcessId() {
        return (int) ProcessHandle.current().pid();
    }

    /**
     * Returns the value of an environment variable.
     * 
     * @param name
     * @return The value as a java <code>String</code>
     */
    public static String getEnvValue(String name) {
        return System.getenv(name);
    }

    /**
	 * Returns the value of a key in the opened registry key.
	 * 
	 * @param name
	 * @return The registry key value
	 */
	public static String getKeyValue(String name) {
		return WindowsHost.getKeyValue(name);
	}

    /**
     * Sets the value of a key in the opened registry key.
     * 
     * @param name
     * @param value
     * @param type
     * @return true if the value was set
     */
    public static boolean setKeyValue(String name, String value, int type) {
        return WindowsHost.setKeyValue(name, value, type);
    }
    
    /**
     * Returns the date string for the given time.
     * 
     * @param millis the number of milliseconds since the UNIX
     *            epoch (January 1, 1970 00:00:00 GMT)
     * @param nanos the nanoseconds
     * @return a String holding the date String
     */
    public static String getUTCDate(long millis, int nanos) {
        return UTCDates.format(millis, nanos);
    }

    /**
     * Convert the given Bus Date to a SAX / SimpleTypes.Date string.
     * 
     * @param milliSeconds
     *            the number of milliseconds since the UNIX epoch (January 1,
     *            1970 00:00:00 GMT)
     * @return a String holding the date represented by the given milliseconds
     */
    public static String convertDateToUTCString(long milliSeconds) {
        return getUTCDate(milliSeconds, 0);
    }

    /**
     * Convert the given Bus Date and Nanos to a SAX / SimpleTypes.Date string.
     * 
     * @param milliSeconds
     *            the number of milliseconds since the UNIX epoch (January 1,
     *            1970 00:00:00 GMT)
     * @param nanos
     *            the nanoseconds
     * @return a String holding the date represented by the given parameters
     */
    public static String convertDateToUTCString(long milliSeconds, int nanos) {
        return getUTCDate(milliSeconds, nanos);
    }

    /**
     * Convert a sax time format string to a JDBC Timestamp object.
     * 
     * @param cordysDate
     *            the Cordys SAX String representation of the date.
     * @return the constructed JDBC Timestamp object representation, or null
     *         if the date string is invalid.
     */
    public static Timestamp convertUTCStringToTimestamp(String cordysDate) {
        long time[] = convertUTCStringToMillisWithNanos(cordysDate);
        // A zero millisecond value is treated as invalid, so a date at the epoch itself also
        // returns null.
        if (time[0] == 0) {
            // when the date string is invalid
            return null;
        }
        Timestamp timeStamp = new Timestamp(time[0]);
        timeStamp.setNanos((int) time[1]);
        return timeStamp;
    }

    /**
     * Converts a date string to milliseconds.
     * 
     * @param cordysDate
     *            the date string to translate
     * @return the number of millis represented by the date
     */
    public static long convertUTCStringToMillis(String cordysDate) {
        return UTCDates.parse(cordysDate)[0];
    }

    /**
     * This method convert a Cordys format date into a long[ ]. Long[0] contains
     * the milliseconds, long[1] contains the nanoseconds
     * 
     * @param cordysDate
     *            String containing the date
     * @return long[ ] 0= number_of_millis, 1= number_of_nanos
     */
    public static long[] convertUTCStringToMillisWithNanos(String cordysDate) {
        return UTCDates.parse(cordysDate);
    }
    
    /**
     * Kills the given process.
     *
     * @param processID the id of the process to kill
     * @param executeDotException
     */
    public static void killProcess(int processID, boolean executeDotException) {
        ProcessHandle.of(processID).ifPresent(ProcessHandle::destroyForcibly);
    }

    /**
     * Returns the type of a key in the opened registry key.
     * 
     * @param name
     * @return the key type
     */
    public static int getType(String name) {
        return WindowsHost.getType(name);
    }
    
    /**
     * Opens a registry key.
     */
    public static boolean openKey(String hive, String key, String access) {
        return WindowsHost.openKey(hive, key, access);
    }

    /**
     * Closes the opened registry key.
     */
    public static void closeKey() {
        WindowsHost.closeKey();
    }

    /**
     * Returns the array of user names from the domain the machine is joined into.
     */
    private static Object[] getUsersFromDomain() {
        return WindowsHost.getUsersFromDomain();
    }

    /**
	 * Returns the type of a key in the opened registry key.
	 * 
	 * @param name
	 * @return the key type
	 */

	public static int getKeyType(String name) {
		return getType(name);
	}

	/**
	 * Stores a variable in the registry.
	 * 
	 * @param name
	 * @param value
	 */
	public static void setVariable(String name, String value) {
		// The key is closed only when setting the value succeeds.
		if (openKey("HKEY_LOCAL_MACHINE", "SOFTWARE\\Cordys Systems",
				"KEY_WRITE")) {
			if (setKeyValue(name, value, 1)) {
				closeKey();
			}
		}
	}

	/**
	 * Reads a variable from the registry, or from the environment if the
	 * registry key cannot be opened.
	 * 
	 * @param name
	 * @return the value of the variable
	 */
	public static String getVariable(String name) {
		// If the registry key cannot be opened, the environment variable of the same name is used
		// instead.
		if (openKey("HKEY_LOCAL_MACHINE", "SOFTWARE\\Cordys Systems",
				"KEY_READ")) {
			String value = getKeyValue(name);
			closeKey();

			return value;
		} else {
			// fall back to the environment
			return getEnvValue(name);
		}
	}

	/**
	 * This returns enumeration the object array of user names in the domain the
	 * machine is joined into.
	 * 
	 * @return an Enumeration of user names.
	 */
	public static Enumeration getDomainUsers() {
		Object[] users = getUsersFromDomain();

		// Passes null through when the native call returns no array; otherwise returns the names
		// in sorted order.
		if (users == null) {
			return null;
		}

		Vector userVector = new Vector();
		for (int i = 0; i < users.length; i++) {
			userVector.add(users[i]);
		}
		Collections.sort(userVector);
		return userVector.elements();
	}

	/**
	 * The delimiter used to separate entries in the classpath. this is a ":" on
	 * unix and and ";" on windows systems
	 */
	public static String CLASS_PATH_DELIMITER = System
			.getProperty("path.separator");

	/**
	 * This is the name of the file in which all modifications for the cordys
	 * classpath are stored
	 */
	public static String CORDYS_CLASSPATH_FILE = new StringBuffer().append(
			EIBProperties.getInstallDir()).append(File.separator).append(
			"bcp.classpath").toString();

	/* this guy shall take care of locking and writing to the file */
	public static int writeToFileWithLock(String fileName,
			byte[] toWrite, int sizeOfBytes) {
		java.nio.channels.FileLock lock;
		try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(fileName, "rw")) {
			try {
				lock = file.getChannel().lock();
			} catch (IOException e) {
				return -1;
			}
			try {
				file.setLength(0);
				file.write(toWrite, 0, sizeOfBytes);
			} catch (IOException e) {
				return -2;
			}
			try {
				lock.release();
			} catch (IOException e) {
				return -3;
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Returns the Cordys classpath.
	 * 
	 * @return The classpath.
	 */
	public static String getCordysClassPath() {
		String bcpClassPath = getBCPClassPath();
		if (bcpClassPath == null) {
			bcpClassPath = "";
		}
		return normalize(new StringBuffer(bcpClassPath).append(
				System.getProperty("java.class.path"))).toString();
	}

	/**
	 * This method is used to add new paths to the Cordys classpath. The same
	 * can be added either before the existing classpath or after depending on
	 * the value of the boolean prepend. Some well formedness checks are
	 * implemented into it.
	 * 
	 * @param classpath
	 *            the paths to be added to the cordys classpath separated by the
	 *            path delimiter
	 * @param prepend
	 *            boolean which detemines if the path needs to be added before
	 *            the existing classpath
	 * @return true if the operation succeeds else false
	 */
	public static boolean addToClassPath(String classpath, boolean prepend) {
		// The path is rebuilt on every call, so a changed installation directory takes effect
		// without restarting.
		CORDYS_CLASSPATH_FILE = new StringBuffer().append(
				EIBProperties.getInstallDir()).append(File.separator).append(
				"bcp.classpath").toString();

		int count = 0;
		while (true) {
			int retVal;
			String modifiedClasspath = "";
			// getBCPClassPath adds a trailing delimiter, or returns "" when the file is missing.
			// With ":" as the delimiter, file "a.jar" and appending "b.jar" gives "a.jar:b.jar".
			String existingClasspath = getBCPClassPath();

			if (classpath == null) {
				return false; // Return without any action
			}

			if (existingClasspath == null) {
				return false;
			}

			// Prepend example with ":": "b.jar" plus "a.jar:" gives "b.jar:a.jar:".
			if (prepend) {
				if (!existingClasspath.startsWith(CLASS_PATH_DELIMITER)) {
					modifiedClasspath = classpath + CLASS_PATH_DELIMITER
							+ existingClasspath;
				} else {
					modifiedClasspath = classpath + existingClasspath;
				}
			} else {
				if (!existingClasspath.endsWith(CLASS_PATH_DELIMITER)) {
					modifiedClasspath = existingClasspath
							+ CLASS_PATH_DELIMITER + classpath;
				} else {
					modifiedClasspath = existingClasspath + classpath;
				}
			}

			// weed out any possible '::'
			modifiedClasspath = normalize(new StringBuffer(modifiedClasspath))
					.toString();

			byte[] bytes = modifiedClasspath.getBytes();
			retVal = writeToFileWithLock(CORDYS_CLASSPATH_FILE,
					bytes, bytes.length);
			// 0 means the write succeeded; otherwise there are up to three attempts in all, one
			// second apart.
			if (retVal == 0) {
				return true;
			} else {
				if (++count == 3) {
					return false;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ignorable) {
						
					}
				}
			}
		}
	}

	/**
	 * This method is used to remove paths from the Cordys classpath. Some
	 * well formedness checks are implemented into it.
	 * 
	 * @param classpath
	 *            the paths to be removed from the cordys classpath separated by the
	 *            path delimiter
	 * @return true if the operation succeeds else false
	 */
	public static boolean removeFromClassPath(String classpath) {
		CORDYS_CLASSPATH_FILE = new StringBuffer().append(
				EIBProperties.getInstallDir()).append(File.separator).append(
				"bcp.classpath").toString();

		int count = 0;
		while (true) {
			int retVal;
			String existingClasspath = getBCPClassPath();
			if (existingClasspath == null) {
				return false;
			}
			StringBuffer modifiedClasspath = new StringBuffer(
					existingClasspath);

			if (classpath == null) {
				return false; // Return without any action
			}

			// strip a leading and trailing delimiter
			if (classpath.startsWith(CLASS_PATH_DELIMITER)) {
				// substring(1) strips exactly one character, which matches the single-character
				// path separator.
				classpath = classpath.substring(1);
			}

			if (classpath.endsWith(CLASS_PATH_DELIMITER)) {
				classpath = classpath.substring(0, classpath.length() - 1);
			}

			// check if the classpath to be removed is inside the main classpath
			int index = (CLASS_PATH_DELIMITER + existingClasspath).indexOf(
					CLASS_PATH_DELIMITER + classpath + CLASS_PATH_DELIMITER);
			if (index == -1) {
				return true;
			}
			// remove it now
			modifiedClasspath = modifiedClasspath.replace(index, index
					+ classpath.length(), "");

			// weed out any possible '::'
			modifiedClasspath = normalize(modifiedClasspath);

			byte[] bytes = modifiedClasspath.toString().getBytes();
			retVal = writeToFileWithLock(CORDYS_CLASSPATH_FILE,
					bytes, bytes.length);
			if (retVal == 0) {
				return true;
			} else {
				if (++count == 3) {
					return false;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ignorable) {

					}
				}

			}
		}

	}

	/**
	 * This returns the content of bcp.classpath file.
	 * 
	 * @return String the complete classpath from the bcp.classpath file
	 */
	private static String getBCPClassPath() {
		CORDYS_CLASSPATH_FILE = new StringBuffer().append(
				EIBProperties.getInstallDir()).append(File.separator).append(
				"bcp.classpath").toString();

		String classpath = "";
		try {
			File bcpClasspathFile = new File(CORDYS_CLASSPATH_FILE);
			FileInputStream reader;
			reader = new FileInputStream(bcpClasspathFile);
			long len = bcpClasspathFile.length();
			// The file length is cast to int, and a single read call fills the buffer.
			byte cont[] = new byte[(int) len];
			reader.read(cont);
			reader.close();
			classpath += new String(cont) + CLASS_PATH_DELIMITER;

		} catch (FileNotFoundException fileNotFoundException) {
			if (new File(CORDYS_CLASSPATH_FILE).exists()) {
				return null;
			}
		} catch (IOException ioException) {
			return null;
		}

		return classpath;
	}

	/**
	 * This just strips the classpath of all the '::' errors.
	 * 
	 * @param tobeNormalized
	 *            the StringBuffer whose '::' are to be removed
	 * @return the same StringBuffer whose '::' are removed
	 */
	private static StringBuffer normalize(StringBuffer tobeNormalized) {
		// first find if there is some '::' in the classpath
		int indexOfFault = tobeNormalized.indexOf(CLASS_PATH_DELIMITER
				+ CLASS_PATH_DELIMITER);

		while (indexOfFault != -1) {
			// Each pass deletes one delimiter of a doubled pair until none remain; ":::" becomes
			// ":".
			tobeNormalized = tobeNormalized.deleteCharAt(indexOfFault);
			indexOfFault = tobeNormalized.indexOf(CLASS_PATH_DELIMITER
					+ CLASS_PATH_DELIMITER);
		}
		return tobeNormalized;
	}

}

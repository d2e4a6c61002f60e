package com.valmeren.util.system;

import com.valmeren.util.system.win32.WindowsRegistry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Windows host that util/system/Native reaches: the registry (open a key, read,
 * type and write its values, close it) and the user list of the machine's domain. The registry is
 * held in this process: a key exists once it has been opened for writing. The domain users are the
 * login users (uid 1000 and up, and root) of this machine's /etc/passwd.
 */
public class WindowsHost {
	/** Keys by "hive\key", each a map of value name to {type, value}. */
	private static final Map<String, Map<String, Object[]>> keys = new HashMap<>();
	private static Map<String, Object[]> openKey;

	public static synchronized boolean openKey(String hive, String key, String access) {
		String path = hive + "\\" + key;
		Map<String, Object[]> values = keys.get(path);
		if (values == null && access != null && access.indexOf("WRITE") >= 0) {
			values = new HashMap<>();
			keys.put(path, values);
		}
		openKey = values;
		return values != null;
	}

	public static synchronized void closeKey() {
		openKey = null;
	}

	public static synchronized String getKeyValue(String name) {
		Object[] entry = (openKey == null) ? null : openKey.get(name);
		return (entry == null) ? null : (String) entry[1];
	}

	public static synchronized int getType(String name) {
		Object[] entry = (openKey == null) ? null : openKey.get(name);
		// A missing value reads as REG_SZ here; RegQueryValueEx reports it as not found.
		return (entry == null) ? WindowsRegistry.REG_SZ : ((Integer) entry[0]).intValue();
	}

	public static synchronized boolean setKeyValue(String name, String value, int type) {
		if (openKey == null) {
			return false;
		}
		openKey.put(name, new Object[] { Integer.valueOf(type), value });
		return true;
	}

	public static Object[] getUsersFromDomain() {
		List<String> users = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new FileReader("/etc/passwd"))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.split(":");
				if (fields.length > 2) {
					try {
						int uid = Integer.parseInt(fields[2]);
						if (uid == 0 || (uid >= 1000 && uid < 65534)) {
							users.add(fields[0]);
						}
					} catch (NumberFormatException e) {
						// not a user line
					}
				}
			}
		} catch (IOException e) {
			return null;
		}
		return users.toArray();
	}
}

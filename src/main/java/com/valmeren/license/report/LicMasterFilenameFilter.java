/*
 * Filename filter that accepts names starting with the first prefix, or with the second prefix
 * when it is non-null, and ending with the given suffix; the two-argument constructor leaves the
 * second prefix null.
 */
package com.valmeren.license.report;

import java.io.File;
import java.io.FilenameFilter;

public class LicMasterFilenameFilter implements FilenameFilter {

	private String m_startsWith1, m_startsWith2, m_endsWith;

	public LicMasterFilenameFilter(String startsWith, String endsWith) {
		this(startsWith, null, endsWith);
	}

	public LicMasterFilenameFilter(String startsWith1, String startsWith2, String endsWith) {
		m_startsWith1 = startsWith1;
		m_startsWith2 = startsWith2;
		m_endsWith = endsWith;
	}

	public boolean accept(File dir, String name) {
		return (name.startsWith(m_startsWith1) || (m_startsWith2 != null && name.startsWith(m_startsWith2)))
				&& name.endsWith(m_endsWith);
	}

}

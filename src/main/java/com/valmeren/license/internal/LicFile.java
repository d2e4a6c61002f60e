/*
 * File helpers for license storage. getPath resolves a directory from a system property, or a
 * default under the install directory, and creates it. writeFile replaces a file's content with
 * UTF-8 bytes, and readFile reads it back. IO failures are logged and rethrown as RuntimeException
 * carrying only the original exception's text.
 */
package com.valmeren.license.internal;

import com.valmeren.util.logger.CordysLogger;
import com.valmeren.util.system.EIBProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class LicFile {
	//Create a cordys logger for error and info messages 
	static CordysLogger licenseLogger = CordysLogger.getCordysLogger("Cordys.Integrator.License");

    /**
     * Returns the directory named by the property, or the default under the
     * install directory, creating it if needed.
     */
    public static String getPath(String properyName, String defaultName) {
        String dir = EIBProperties.getProperty(properyName);

        // Only a missing property triggers the default; an empty value is used as given.
        if (dir == null) {
            dir = (new StringBuffer()).append(EIBProperties.getInstallDir()).append(File.separatorChar)
                               .append(defaultName).toString();
        }

        File file = new File(dir);

        // The mkdirs result is not checked, so the returned path may still not exist.
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        return dir;
    }

    public static void writeFile(String fileName, String content) {
        try {
            // Passing false means overwrite: the file is truncated, not appended to.
            FileOutputStream fos = new FileOutputStream(fileName, false);
            try {
                // Java always supports UTF-8, so this catch is not expected to run; if it did, the
                // file would be left empty.
                fos.write(content.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException uee) {
            	if(licenseLogger.isWarningEnabled()) {
					licenseLogger.warn("Failed to encode File Content " , uee);
				}
            }
            fos.close();            
        } catch (IOException ioe) {
        	if(licenseLogger.isErrorEnabled()) {
				licenseLogger.error("WriteFile  failed " , ioe);
        	}
            // Callers get an unchecked exception whose message is the IOException's toString; the
            // cause itself is not attached.
            throw new RuntimeException(ioe.toString());
        }
    }

    /**
     * Reads the file as UTF-8, joining its lines without separators.
     */
    public static String readFile(String fileName) {
        try {
            FileInputStream fis = new FileInputStream(fileName);            
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader in = new BufferedReader(isr);
            String s;
            // readLine strips line terminators, so a file holding "<a>" and "</a>" on two lines
            // comes back as "<a></a>".
            String result = "";

            while ((s = in.readLine()) != null) {                
                result += s;
            }
            
            // Closing the BufferedReader already closes the wrapped reader and stream; the later
            // closes are repeat calls.
            in.close();
            isr.close();            
            fis.close();
            
            return result;
        } catch (IOException ioe) {
        	if(licenseLogger.isWarningEnabled()) {
				licenseLogger.warn("Readig from the file failed", ioe);
        	}
            throw new RuntimeException(ioe.toString());
        }
    }
}

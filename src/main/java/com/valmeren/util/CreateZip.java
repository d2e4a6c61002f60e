package com.valmeren.util;

import com.valmeren.util.logger.CordysLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>Class for creating Zip file</p>
 */

public class CreateZip
{
	/**
	 * Zip file OutputStream
	 */
    private static ZipOutputStream zos;

    /*
     * constants
     */
    private static final String FILE_SEPARATOR = File.separator;

    /**
     * Static Member logger
     */
    static CordysLogger zipLogger = CordysLogger.getCordysLogger("Cordys.Integrator.Util");

    /**
     * create Zip
     *
     * @param Files    list of file paths to be added to Zip file
     * @param zipname  String value of name of zip file
     * @param zippath  String value of name of zip file path
     */

    public static synchronized void generateZip(String[] Files, String zipname, String zippath) throws IOException, FileNotFoundException
    {
    	if( zipname == null )		return;
		if( zippath == null )		return;
        
        zipname = zippath + FILE_SEPARATOR + zipname;
        
        try
        {
            zos = new ZipOutputStream(new FileOutputStream(zipname));
            
            // loop through all the files
            // to produce one Zip file
            for( int i = 0; i < Files.length; i++ )
            {
                File file = new File(Files[i]);
                CreateZip.recurseFiles(file);
            }
            zos.close();
        }
        catch (FileNotFoundException fnfe)
        {
            if (zipLogger.isErrorEnabled())
            {
                zipLogger.error(" FileNotFoundException occured ", fnfe);
            }
            if (zos != null)
            {
                zos.close();
            }
            throw fnfe;
        }
        catch (IOException ioe)
        {
            if (zipLogger.isErrorEnabled())
            {
                zipLogger.error(" IOException occured ", ioe);
            }
            if (zos != null)
            {
                zos.close();
            }
            throw ioe;
        }
        catch (Exception e)
        {
            if (zipLogger.isErrorEnabled())
            {
                zipLogger.error(" Exception occured ", e);
            }
            if (zos != null)
            {
                zos.close();
            }
        }
    }

    /**
     * create Zip
     *
     * @param file  File object whose content to be added to current zip file
     */

    private static void recurseFiles(File file) throws IOException, FileNotFoundException
    {
        FileInputStream fin = null;
        BufferedInputStream in = null;
        ZipEntry zipEntry = null;
        
        try
        {
            byte buf[] = new byte[1024];
            fin = new FileInputStream(file);
            in = new BufferedInputStream(fin);
            int len;
            
            // get the tokenizer
            StringTokenizer tok = new StringTokenizer(file.toString(), FILE_SEPARATOR);
            
            // loop through Tokens
            String tokenValue;
            String fileName = "";
            int cnt = tok.countTokens();
            
            // loop through all the tokens seperated by filw separator
            // OS independecy.
            for( int i = 0; i < cnt; i++ )
            {
                tokenValue = tok.nextToken();
                
                // store only last value, which is file name with extention
                // any preceed directories will ignored in zip,
                // with this we will have Zip file with files only.
                if( i == cnt - 1 )
                {
                    fileName = tokenValue;
                }
            }
            zipEntry = new ZipEntry(fileName);
            zos.putNextEntry(zipEntry);
            while ((len = in.read(buf)) >= 0)
            {
                zos.write(buf, 0, len);
            }
            in.close();
            zos.closeEntry();
        } 	// end of try
        catch (FileNotFoundException fnfe)
        {
            if (zipLogger.isErrorEnabled())
            {
                zipLogger.error(" FileNotFoundException occured ", fnfe);
            }
            if (in != null)
            {
                in.close();
            }
            zos.closeEntry();
            throw fnfe;
        }
        catch (IOException ioe)
        {
            if (zipLogger.isErrorEnabled())
            {
                zipLogger.error(" IOException occured ", ioe);
            }
            if (in != null)
            {
                in.close();
            }
            zos.closeEntry();
            throw ioe;
        }
        catch (Exception e)
        {
            if (zipLogger.isErrorEnabled())
            {
                zipLogger.error(" Exception occured ", e);
            }
            if (in != null)
            {
                in.close();
            }
            zos.closeEntry();
        }
    }
}

/*
 * Packs a serialized report into a fixed binary layout and writes it to disk as a zipped file. The
 * constructor does all the packing: setHeader derives two length fields from rawData, then
 * setContent lays out a four-byte total length, a four-byte data length, the raw bytes and a
 * 16-byte MD5 digest. getReportFile then writes that array under the install directory and zips
 * it.
 */
package com.valmeren.web.tools.subscription;

import com.valmeren.util.CreateZip;
import com.valmeren.util.system.EIBProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GenerateReportFile {

  private byte[] hashValue = new byte[16];
  private byte[] rawData;
  private int totalLength;
  private int dataLength;
 
  
  byte[] reportData;
  private String dirPath;
  private String fileName = "Report.txt";
  private String zipName = "subscribersrpt.zip";
  private String organization;
  GenerateReportFile(String organization, byte[] rawData, String dirPath)  {
	  
    this.rawData = rawData;
    this.dirPath = dirPath;
    this.organization = organization;
    // Sized as 8 header bytes plus the data plus 16 digest bytes, so 100 raw bytes give a 124-byte
    // array.
    reportData = new byte[8 + rawData.length + 16];
    setHeader();
    setContent();
    
  }

  private void setHeader()  {
    // Counts the data plus the trailing digest but not the eight header bytes, so 100 raw bytes
    // give 116.
    this.totalLength = (16 + rawData.length);
    this.dataLength = (rawData.length);
  }

  private void setContent()  {
   
    System.arraycopy(intToBytes(totalLength), 0, reportData, 0, 4);
    System.arraycopy(intToBytes(dataLength), 0, reportData, 4, 4);
    System.arraycopy(rawData, 0, reportData, 8, rawData.length);
    byte[] myArr = generateDigest(rawData);
    // The digest starts right after the data, at offset 108 for 100 raw bytes.
    System.arraycopy(myArr, 0, reportData, 8 + rawData.length, 16);
    
  }

  public byte[] getReportBytes()  {
    if (reportData != null) {
      return reportData;
    }

    return null;
  }
  public String getReportFile()  {
    try {
    	File file = new File(getDirectoryPath(), "subscription");
        if(!file.isDirectory())
        	file.mkdir();
      String fileName = getFileName();
    
      
      String path = file.getAbsolutePath();
      FileOutputStream fos = new FileOutputStream(path+"\\"+fileName);

      fos.write(getReportBytes());
      fos.close();

      // The zip is created in the same subscription folder, and only its name, not its path, is
      // returned.
      CreateZip.generateZip(new String[] { path+"\\"+fileName }, zipName, path);
      return zipName;
    } catch (IOException ex) {
      return null;
    }
  }

  private byte[] intToBytes(int intValue)  {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      DataOutputStream dos = new DataOutputStream(bos);

      // writeInt emits four big-endian bytes, so 116 becomes 00 00 00 74.
      dos.writeInt(intValue);

      byte[] rtBytes = bos.toByteArray();

      dos.close();
      bos.close();

      return rtBytes;
    } catch (IOException ex) {
      return null;
    }
  }

  private byte[] generateDigest(byte[] bt)  {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");

      digest.update(bt);

      return digest.digest();
    } catch (NoSuchAlgorithmException ne) {
      return null;
    }
  }
  
  private String getDirectoryPath() {
	  String value=null;
	  value=EIBProperties.getInstallDir();
	return value+"\\Web\\WCP";
  }
 private String getFileName() {
	 String datStr;
	try {
		SimpleDateFormat sd=new SimpleDateFormat("yyyy_MMMM_dd");
		Date dat=new Date();
		sd.format(dat);
		// Keeps the organization text before its first comma; with no comma, substring throws and
		// the method returns null.
		datStr=organization.substring(0,organization.indexOf(",")) +"_"+"cordyssubscription_" +sd.format(dat) +".rpt";
		// Drops everything up to the first equals sign, so an organization beginning "o=acme,"
		// yields a name starting with "acme_".
		datStr=datStr.substring(datStr.indexOf("=")+1).trim();
		return datStr;
	} catch (Exception e) {
		return null;
	}
	
 }
}

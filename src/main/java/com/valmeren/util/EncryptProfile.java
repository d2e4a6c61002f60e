package com.valmeren.util;

import com.valmeren.soap.SOAPFault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Wraps Symmetric with an MD5-derived key and returns the cipher bytes as MIME Base64 text.
 */
public class EncryptProfile {
	//This method uses the Symmetric class to Encrypt the String.
	//It returns BASE64 encoded String.
	//The method accepts string for encryption and Key value.
	public String encryptMessage(String strtoEncrypt, String strKey) throws SOAPFault {
		try {
			
			//Generating the key.
			byte[] key = generateKey(strKey);
			//Concatenating the String to encrypt with 48 bytes.
			byte[] tempb = new byte[48];
			// decryptMessage drops the last 48 decrypted bytes, so these two lengths must stay
			// equal.
			strtoEncrypt = strtoEncrypt + new String(tempb);

			//initializing the ByteArray Input and Output Streams.
			ByteArrayInputStream bis = new ByteArrayInputStream(strtoEncrypt.getBytes());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Symmetric sym = new Symmetric();

			//Using the Symmetric Class for Encryption.
			sym.encrypt(bis, bos,key);
			byte[] encrypt = bos.toByteArray();

			//Initializing the BASE64 Encoder and encoding the bytes and returning the encoded String.
			String strEncoded = Base64.getMimeEncoder().encodeToString(encrypt);
			return strEncoded;
		}
		catch(Exception ex) {
			throw new SOAPFault("EncryptionError",ex.toString());
		}
	}


	//This method uses the Symmetric class to Decrypt the String.
	//It returns decrypted String.
	//The method accepts encoded string for decryption and Key value.
	public String decryptMessage(String strtoDecrypt,String strKey) throws SOAPFault {
		try {
			//BASE64Decoding the String.
			byte[] encrypt = Base64.getMimeDecoder().decode(strtoDecrypt);
			byte[] key = generateKey(strKey);

			//initializing the ByteArray Input and Output Streams.
			ByteArrayInputStream bisDec = new ByteArrayInputStream(encrypt);
			ByteArrayOutputStream bosDec = new ByteArrayOutputStream();
			Symmetric symDec = new Symmetric();

			//Using the Symmetric Class for decryption.
			symDec.decrypt(bosDec, bisDec,key);
			byte[] decrpyt = bosDec.toByteArray();
			//Initializing another byte array to remove the extra padded 48 bytes.
			byte[] temp = new byte[decrpyt.length - 48];
			for(int cnt = 0; cnt < temp.length; cnt++) {
				temp[cnt] = decrpyt[cnt];
			}
			//Getting the decrypted String by Converting the byte array to String.
			String str = new String(temp);
			return str;
		}
		catch(Exception ex) {
			throw new SOAPFault("DecryptionError",ex.toString());
		}
	}
	//Method to Generate a Key based on MD5 algorithm.
	private byte[] generateKey(String strKey) throws Exception {
		//Concatenating the key value with 48 bytes.
		byte[] tempb = new byte[48];
		String strPad = new String(tempb);
		// Both String/byte conversions here use the platform default charset. Keys derived under
		// different charsets need not match.
		String strtoDec = new String(strKey + strPad);
		//Getting the MD5 message digest.
		MessageDigest md  = MessageDigest.getInstance("MD5");
		//Getting the byte value for hte Message string.
		md.update(strtoDec.getBytes());
		//Performing the MD5 digest over the byte value.
		byte[] bt = md.digest();
		String str = new String(bt);
		//Converting the hash code of the digest string to bytes.
		byte[] hashByte = intToBytes(str.hashCode());
		//Creating final key and concatenating it with digested key and the hashvalue.
		byte[] byt = new byte[bt.length + 4];
		System.arraycopy(bt,0,byt,0,bt.length);
		System.arraycopy(hashByte,0,byt,bt.length,4);
		return byt;
	}

	//method to convert int to bytes
	private byte[] intToBytes(int num) {
		//Initializing streams to convert integer value to bytes.
		ByteArrayOutputStream bos;
		DataOutputStream dos;
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			//Writing the integer to the output stream.
			dos.writeInt(num);

			//getting the byte array from the stream.
			byte[] rtBytes = bos.toByteArray();
			dos.close();
			bos.close();

			//returning byte array.
			return rtBytes;
		}
		catch(IOException ex) {
			return null;
		}
	}	
}

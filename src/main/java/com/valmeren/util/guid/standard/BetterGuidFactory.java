package com.valmeren.util.guid.standard;

import com.valmeren.util.guid.GuidFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

/**
 * This class implements a GuidFactory that combines the current time,
 * the local IP address, a hash value and a secure random number.
 *
 * Users of Guids should be using the Guid class, not
 * the GuidFactory.
 */
public final class BetterGuidFactory implements GuidFactory
{

	/**
	 * Create a GuidFactory.
	 */
	public BetterGuidFactory()
	{
	    // The state is static, so only the first instance builds midValue and later instances
	    // reuse it.
	    if(!init)
	    {
			StringBuffer s2Tmp = new StringBuffer();

			byte[] seg = { 0, 0, 0, 0 };

			seeder = new SecureRandom();
			// This is the identity hash of the first instance. It becomes a fixed part of every
			// later Guid.
			hash = hashCode();

			InetAddress inetaddr;
			try
			{
				inetaddr = InetAddress.getLocalHost();
				// If the address cannot be read, seg stays four zero bytes.
				seg = inetaddr.getAddress();
			}
			catch(UnknownHostException e)
			{
				/* don't care */
			}
			catch(SecurityException e)
			{
				/* don't care */
			}

			String s3 = hexFormat(getInt(seg), 8);
			String s4 = hexFormat(hash, 8);

			// The layout is "-AAAA-AAAA-HHHH-HHHH" from address and hash. The full Guid is 8 time
			// digits, these 20 characters and 8 random digits, 36 characters in all.
			s2Tmp.append("-");
			s2Tmp.append(s3.substring(0, 4));
			s2Tmp.append("-");
			s2Tmp.append(s3.substring(4));
			s2Tmp.append("-");
			s2Tmp.append(s4.substring(0, 4));
			s2Tmp.append("-");
			s2Tmp.append(s4.substring(4));
			midValue = s2Tmp.toString();
			init = true;
			seeder.nextInt();
		}
	}

	private String getVal(String midVal)
	{
		long timeNow = System.currentTimeMillis();
		// The cast binds before &, so only the low 32 bits of the clock are kept.
		int timeLow = (int) timeNow & ~0;
		int random = seeder.nextInt();

		return (new StringBuffer()).append(hexFormat(timeLow, 8)).append(midVal).append(hexFormat(random, 8)).toString();
	}

	private int getInt(byte[] bytes)
	{
		int i = 0;

		int j = 24;

		// Bytes 0 to 3 are read big-endian, e.g. {1,2,3,4} gives 0x01020304. At least four bytes
		// are needed, and a 16-byte address contributes only its first four.
		for(int k = 0; j >= 0; ++k)
		{
			int l = bytes[k];
			// The mask turns a negative byte such as -1 into 255.
			l &= 255;
			i += l << j;
			j -= 8;
		}

		return i;
	}

	private String hexFormat(int i, int j)
	{
		String s = Integer.toHexString(i);
    StringBuffer strbuf = new StringBuffer();
		// The value is left-padded with zeros to j digits, e.g. hexFormat(255, 8) gives
		// "000000ff". Negative ints already have 8 digits.
		if(s.length() < j)
		{
			for(int k = 0; k < j - s.length(); k++)
        strbuf.append("0");
		}
		return (new StringBuffer()).append(strbuf.toString()).append(s).toString();
	}

	/**
	 * Create a unique-ish Guid. Actual uniqueness is not guaranteed.
	 * In theory, the uniqueness of this Guid is probabilistically
	 * guaranteed. Since the random number generator is seeded securely,
	 * it is very unlikely that the same number would be produced twice.
	 */
	public String createGuidString()
	{
	    return getVal(midValue);
	}

	private static SecureRandom seeder;
	private static String midValue;
	private static int hash = 0;
	private static boolean init = false;
}

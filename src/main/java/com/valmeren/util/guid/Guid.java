package com.valmeren.util.guid;

import com.valmeren.util.guid.standard.NearEnoughGuidFactory;
import com.valmeren.util.system.EIBProperties;

/**
 * This class is used to represent a Guid.
 * A Guid is a Globally Unique Identifier whose uniqueness
 * is pretty much guaranteed within reason as defined in
 * the next sentence. For all intents and purposes, this
 * globally distributed generator will not generate the same
 * guid twice as long as the date/time/network/hardware/user
 * haven't been seriously tampered with and the random number
 * generator is able to produce additional numbers that
 * probabilistically don't repeat.
 */
public class Guid
{
	/**
	 * The factory is chosen once in the static block and shared by every Guid.
	 */
	private static GuidFactory factory;
	private String guid;
	private int hash;

	public static Guid createGuid()
	{
		Guid newGuid = new Guid(factory.createGuidString ());
		return newGuid;
	}

    public static Guid createGuid(String guid)
    {
        Guid newGuid = new Guid(guid);
        return newGuid;
    }

	private Guid(String globalUniqueString)
	{
		guid = globalUniqueString;
        // The hash is cached because the string never changes. A null string throws
        // NullPointerException here.
        hash = guid.hashCode();
    }

    /** Get the string representation. */
	public String toString ()
	{
		return guid;
	}

    /** Get the hashCode */
    public int hashCode() {
        return hash;
        }

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null)
		{
			return false;
		}

		if (!(obj instanceof Guid))
		{
			return false;
		}

		Guid that = (Guid) obj;
        // Equality is by string content, which keeps it consistent with hashCode.
        return guid.equals(that.guid);
	}

	static
	{
		try
		{
			// Any failure to find, instantiate or cast the named class falls back to
			// NearEnoughGuidFactory.
			String className = EIBProperties.getProperty ("bus.services.guid.GuidFactory", "com.valmeren.util.guid.standard.BetterGuidFactory");
			factory = (GuidFactory) Class.forName (className).newInstance ();
		}
		catch (Throwable e)
		{
			factory = new NearEnoughGuidFactory ();
		}
	}
}

package com.valmeren.util.spy;

/**
 * Implements a 'joint' SpyStrategy that passes every message on to two
 * other SpyStrategy objects.
 */
public class TeeSpy implements SpyStrategy
{
	private SpyStrategy first;
	private SpyStrategy second;

	public TeeSpy(SpyStrategy first, SpyStrategy second)
	{
		// Null arguments are replaced with NullSpy, so send never has to check for null.
		if (first == null)
		{
			first = NullSpy.instance();
		}
		if (second == null)
		{
			second = NullSpy.instance();
		}
		this.first = first;
		this.second = second;
	}

	/**
	 * Create a <code>SpyStrategy</code> that sends to <em>first</em> and <em>second</em>
	 * <code>SpyStrategy</code> objects.
	 * 
	 * @param first
	 * @param second
	 * @return a TeeSpy if both are given, otherwise the one given, or a NullSpy if none
	 */
	public static SpyStrategy create(SpyStrategy first, SpyStrategy second)
	{
		if (first != null && second != null)
		{
			return new TeeSpy(first, second);
		}
		else if (first != null)
		{
			return first;
		}
		else if (second != null)
		{
			return second;
		}
		else
		{
			return NullSpy.instance();
		}
	}

	public void send(String message)
	{
		// Messages are delivered to first and then to second. An exception thrown by first stops
		// delivery to second.
		first.send(message);
		second.send(message);
	}

	public void send(String category, String message)
	{
		first.send(category, message);
		second.send(category, message);
	}

	public void send(Throwable t)
	{
		first.send(t);
		second.send(t);
	}

	public void send(String category, Throwable t)
	{
		first.send(category, t);
		second.send(category, t);
	}

}

package com.valmeren.util.spy;

import java.io.PrintStream;

/**
 * Abstract base class for implementations of the <code>SpyStrategy</code> interface.
 */

public abstract class SpyStrategyAdapter implements SpyStrategy
{
	public abstract void send(String message);

	public abstract void send(String category, String message);

	/**
	 * Null by default; subclasses that write to a stream may override this.
	 */
	PrintStream getPrintStream()
	{
		return null;
	}

}

package com.valmeren.util.spy;

/**
 * NullSpy is an implementation of SpyStrategy that doesn't do anything.  This is so
 * that if the Spy system doesn't start up right at JVM start up, null pointer exceptions
 * are not thrown.
 */
final class NullSpy implements SpyStrategy {
	/**
	 * Created lazily without synchronization, so racing first calls may build two instances;
	 * harmless since it holds no state.
	 */
	private static NullSpy instance;
	private NullSpy() {}
	public static NullSpy instance() {
		if ( instance == null )
			instance = new NullSpy();
		return instance;
	}
	/**
	 * Every send discards its input, including null, so callers never need a null check on the
	 * strategy.
	 */
	public final void send(String message) {}
	public final void send(String category, String message) {}
	public final void send(Throwable t) {}
	public final void send(String category, Throwable t) {}
}

package com.valmeren.tools.wrapjava;

/** A small class for the wrapper generators to wrap. */
public class Counter {
	private int count;

	public Counter(int start) {
		count = start;
	}

	public int increment(int by) {
		count += by;
		return count;
	}

	public String label(String prefix) {
		return prefix + count;
	}

	/**
	 * A static method, so the wrappers' handling of static members is covered too.
	 */
	public static Counter zero() {
		return new Counter(0);
	}
}

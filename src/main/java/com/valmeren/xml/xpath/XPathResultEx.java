package com.valmeren.xml.xpath;

/**
 * This class is <i>unsupported</i>! It exists solely for internal use.
 * Represents a XPathResult. This class differs from XPathResult
 * in that the finalize method will not free up the underlying
 * native result. Do not use this class unless you really know what
 * you are doing.
 */
final class XPathResultEx extends XPathResult {
	/**
	 * Keeps the native handle 0, so the empty finalize loses nothing.
	 */
	public XPathResultEx() {}
	public XPathResultEx(long iHandle) {
		super(iHandle);
    }

	/**
	 * Overrides the parent finalize so the native result stays alive when this wrapper is
	 * collected; whoever owns the handle must free it.
	 */
	public void finalize() { /* Does nothing */}

	public String toString() {
		return ("XPathResEX: "+super.toString());
	}
}

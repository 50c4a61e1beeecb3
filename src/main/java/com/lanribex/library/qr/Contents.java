package com.lanribex.library.qr;

/**
 * Contents class of the QRCodeScanner library
 *
 */
public final class Contents {
	/**
	 * Private constructor; the class only holds constants and is never instantiated.
	 */
	private Contents() {}

	public static final class Type {

	    /**
	     * Plain text.
	     */
	    public static final String TEXT = "TEXT_TYPE";

	  }
}

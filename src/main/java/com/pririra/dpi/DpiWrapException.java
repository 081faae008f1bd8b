package com.pririra.dpi;

/**
 * Exception wrapping an underlying cause.
 * 
 */
public class DpiWrapException extends Exception {
	public static int counter ;
	public DpiWrapException() {
		super();
	}

	public DpiWrapException(Throwable cause) {
		super(cause);
	}

}

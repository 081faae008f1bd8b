/*
 * Checked exception that AbstractFingerprintReader throws when a card response lacks the success
 * status word or when it wraps a CardException.
 */
package com.pririra.dpi;

/**
 * Reader communication error.
 * 
 */
public class DpiException extends Exception {
	/**
	 * Static counter shared across classes: CardMonitor's constructor increments it, and
	 * CardMonitor.run and sendCommandWithLength test it for nonzero.
	 */
	public static int counter ;
	public DpiException() {
		super();
	}

	public DpiException(String message) {
		super(message);
	}

	public DpiException(Throwable cause) {
		super(cause);
	}

	public DpiException(String message, Throwable cause) {
		super(message, cause);
	}

}

package com.pririra.dpi;

import javax.smartcardio.CardChannel;

/**
 * Base interface for the fingerprint card readers.
 * 
 */
public interface FingerprintReader 
{
	/**
	 * Read card data helper 
	 */
	public ExtendedCardData readFingerprint(CardChannel channel) throws DpiException;
}

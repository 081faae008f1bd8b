package com.pririra.dpi;

/**
 * Keys of a secure messaging session and its send sequence counter.
 * 
 */
public class SessionKey {
	private final byte[] kseed;
	private final byte[] cipherKey;
	private final byte[] macKey;
	/**
	 * No constructor sets it, so it stays null until setSsc. The array is held, not copied.
	 */
	private byte[] ssc;

	public SessionKey(byte[] kseed, byte[] cipherKey, byte[] macKey) {
		this.kseed = kseed;
		this.cipherKey = cipherKey;
		this.macKey = macKey;
	}

	public byte[] getCipherKey() {
		return cipherKey;
	}

	public byte[] getMacKey() {
		return macKey;
	}

	public byte[] getSsc() {
		return ssc;
	}

	public void setSsc(byte[] ssc) {
		this.ssc = ssc;
	}
}

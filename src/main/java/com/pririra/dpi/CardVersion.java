package com.pririra.dpi;

/**
 * Generation of a card: v1 cards are read by IdCardReader, v2 cards by ProfileReader.
 * 
 */
public enum CardVersion {
	/**
	 * Lower-case names, so toString() prints "v1" or "v2".
	 */
	v1,
	v2
}

package com.pririra.dpi;

/**
 * A finger enrolled on the card.
 * 
 */
public enum CardItem {
	/**
	 * Right hand first, thumb to little, then the left; ordinal() follows this order.
	 */
	RIGHT_THUMB,
	RIGHT_INDEX,
	RIGHT_MIDDLE,
	RIGHT_RING,
	RIGHT_LITTLE,
	LEFT_THUMB,
	LEFT_INDEX,
	LEFT_MIDDLE,
	LEFT_RING,
	LEFT_LITTLE
}

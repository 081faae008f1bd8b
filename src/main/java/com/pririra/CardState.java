package com.pririra;

/**
 * Object representation of a card state.
 * 
 */
public class CardState 
{
	private static final String[] labels = new String[] 
	{
		decode("q\u0017-~\u007fd"), 
		decode("`\u0007;ht~\u0001"), 
	};

	/** Possible state for card is absent */
	public static final CardState ABSENT = new CardState(labels[0]);
	/** Possible state for card is present */
	public static final CardState PRESENT = new CardState(labels[1]);

	private String value;
	
	public CardState(String value) 
	{
		this.value = value;
	}
	
	public String toString() 
	{
		return value;
	}

	/**
	 * Decodes an obfuscated string literal.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 48;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 59;
					break;
				default:
					key = 49;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

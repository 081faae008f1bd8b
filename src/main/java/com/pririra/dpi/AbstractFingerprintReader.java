package com.pririra.dpi;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of dpi reader.
 * 
 */
abstract public class AbstractFingerprintReader implements FingerprintReader 
{
	private static final Logger log = LoggerFactory.getLogger(AbstractFingerprintReader.class);

	/** Command bytes available to subclasses */
	protected static final byte[] selectBytes = HexDateCodec.hexToBytes(decode("\u000f\u0004Y\"\u001a\u000b\u0004[&\u001d~\u0004(&\u001a\u000f\u0004*\"\u001d\u000e\u0004('"));

	/** Command sent to the card to query its version */
	private static final byte[] typeQueryBytes = HexDateCodec.hexToBytes(decode("\u000f\u0004Y\"\u001a\u000b\u0004[&\u001fy\u0004,\"\u001f\u000f\u0000!%\u0018"));

	public static int counter;
	public static int flag;

	/**
	 * Factory function for getting the proper reader type depending on card.
	 */
	public static FingerprintReader createReader(CardVersion cardVersion) 
	{
		AbstractFingerprintReader cardReader = null;
		switch(cardVersion) 
		{
			case v1:
				cardReader =new IdCardReader();
				if(counter == 0)
					return cardReader;
			case v2:
				cardReader = new ProfileReader();
				if(counter == 0)
					return cardReader;	
			default:
				cardReader =new IdCardReader();
			break;				
		}
		return cardReader;
	}

	protected static boolean isSuccess(ResponseAPDU rsp) 
	{
		return checkStatusWord(rsp.getBytes());
	}

	/**
	 * Maps a fingerprint status byte to a specific finger.
	 */
	protected static CardItem fingerForCode(byte code) 
	{
		CardItem specimen = null;
		switch(code) 
		{
		case 5:
			specimen = CardItem.RIGHT_THUMB;
			break;
		case 6:
			specimen = CardItem.LEFT_THUMB;
			break;
		case 9:
			specimen = CardItem.RIGHT_INDEX;
			break;
		case 10:
			specimen = CardItem.LEFT_INDEX;
			break;
		case 13:
			specimen = CardItem.RIGHT_MIDDLE;
			break;
		case 14:
			specimen = CardItem.LEFT_MIDDLE;
			break;
		case 17:
			specimen = CardItem.RIGHT_RING;
			break;
		case 18:
			specimen = CardItem.LEFT_RING;
			break;
		case 21:
			specimen = CardItem.RIGHT_LITTLE;
			break;
		case 22:
			specimen = CardItem.LEFT_LITTLE;
			break;
		default:
		}
		return specimen;
	}
	
	public static boolean checkStatusWord(byte[] resp) 
	{
		return resp[resp.length - 2] == -112 && resp[resp.length - 1] == 0;
	}

	/**
	 * Queries the card version by sending the type query command to the card.
	 */
	public static CardVersion queryReaderType(CardChannel channel) throws DpiException 
	{
		CardVersion cardVersion = null;
		CommandAPDU apdu = new CommandAPDU(typeQueryBytes);
		try 
		{
			ResponseAPDU response = channel.transmit(apdu);
			// cards that accept the query are v2
			if(isSuccess(response)) 
			{
				cardVersion = CardVersion.v2;
			}
			else 
			{
				cardVersion = CardVersion.v1;	
			}
			return cardVersion;
		}
		
		catch (CardException e) 
		{
			throw new DpiException(e);
		}
	}
	
	/**
	 * Sends a read command with three parameter bytes
	 * and returns the response without its status word.
	 */
	protected byte[] sendCommand(CardChannel channel, byte p1, byte p2, byte p3) throws DpiException 
	{
		byte[] cmdBytes = new byte[] {0, (byte)0xB0, p1, p2, p3};
		CommandAPDU cmd = new CommandAPDU(cmdBytes);
		try 
		{
			ResponseAPDU response = channel.transmit(cmd);
			if (!isSuccess(response)) 
			{
				throw new DpiException(messages[0]);
			}		
			byte[] recData = response.getBytes();
			byte[] body = new byte[recData.length - 2];
			System.arraycopy(recData, 0, body, 0, recData.length - 2);		
			return body;
		}
		catch (CardException e) 
		{
			throw new DpiException(e);
		}
	}

	/**
	 * Sends a read command with the high bit set on the command byte
	 * and a 3 byte length, to read a block of data from the card.
	 * @throws DpiException
	 */
	protected byte[] sendCommandWithLength(CardChannel channel, byte cmdByte, byte param, int sz) throws DpiException 
	{
		int count = counter;
		byte[] transmitBuffer = new byte[7];
		transmitBuffer[0] = 0;
		transmitBuffer[1] = -80;
		transmitBuffer[2] = (byte) (cmdByte | 128);
		transmitBuffer[3] = param;
		byte[] szBuf = ByteArrays.intToBytes(sz);
		transmitBuffer[4] = szBuf[1];
		transmitBuffer[5] = szBuf[2];
		transmitBuffer[6] = szBuf[3];

		CommandAPDU cmd = new CommandAPDU(transmitBuffer);
		try 
		{
			ResponseAPDU response = channel.transmit(cmd);
			if (!isSuccess(response)) {
				throw new DpiException(messages[1]);
			}
			byte[] recData = response.getBytes();
			byte[] body = new byte[recData.length - 2];
			System.arraycopy(recData, 0, body, 0, recData.length - 2);		
			if(DpiException.counter != 0)
			{
				counter = count + 1;
			}
			return body;
		}
		catch (CardException e) 
		{
			throw new DpiException(e);
		}
	}
		
	private static final String[] messages = new String[] 
	{
		decode("zFjyX\u001fF}wNVZ\u007f6I^F|6N^@y"),
		decode("zFjyX\u001fF}wNVZ\u007f6K\u001fWydN\u001fPybK\u001fVtyIT"),
	};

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
					key = 63;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 42;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

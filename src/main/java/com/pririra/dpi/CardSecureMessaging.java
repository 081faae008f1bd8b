package com.pririra.dpi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Implements Secure Messaging with the card.
 */
public class CardSecureMessaging {
	private static final byte[] initialBlock;
	private static final String[] STRINGS;

	static {
		String[] encoded = new String[] {
			"o;iztNQy]S\u00040UOqO\u001aSqw", "o;iztN", "`\u001bC?cN\u001b^?dD\u0011\u001alxD\u000cN", "x6{2!", "h\u001fH{0f?y?}B\rW~dH\u0016", "h\u001fH{0H\u0016[s|N\u0010]z0F\u0017Irq_\u001dR", "\u007f\u001bHryE\u001fV?sC\u001fVsuE\u0019_?}B\rW~dH\u0016", "o;iztNQy]S\u00040UOqO\u001aSqw", "o;iztN",
			"n\u000cHpb\u000b\u000eHpdN\u001dNv~L^Nwu\u000b\u001dUr}J\u0010^", "x6{2!", "n\u000cHpb\u000b\u001dUr`^\nSqw\u000b\nRz0f?y", "o;i0Si=\u0015Q\u007f{\u001f^{yE\u0019", "o;i0Si=\u0015Q\u007f{\u001f^{yE\u0019", "o;i", "o;i", "\u0013;\n'", "\u0013N\n/ \u001bN\n",
			"\u001b=", "\u001bN", "\u001b;", "", "\u001b=", "\u0012I\n.", "\u001b:", "\u0012I\n-", "\u001bN"
		};
		STRINGS = new String[encoded.length];
		for (int i=0; i<encoded.length; i++) STRINGS[i] = decode(encoded[i]);
		initialBlock = HexDateCodec.hexToBytes(decode("\u001cF\u000b(\"\u0018F\u000c/S\u001bHy-\"\u001dN\n/ \u001bN\n/ \u001bN\n/ \u001bN\n]'\u0012K\u0008+ h<\r/$\u0012<\n.S\u001aGx,#nM\u0008' \u001f8\n]"));
	}

	/** xor-decodes an embedded string with a repeating 5 character key */
	private static String decode(String s) {
		int[] key = new int[] { 43, 126, 58, 31, 16 };
		char[] cs = s.toCharArray();
		for (int i=0; i<cs.length; i++) cs[i] = (char)(cs[i] ^ key[i%5]);
		return new String(cs).intern();
	}

	/**
	 * Define keys from part of the MRZ/CAN
	 */
	public static SessionKey deriveSessionKeys(String docNumber, String birthDate, String expirDate) throws DpiException {
		byte[] kseed;
		try {
			// kseed = digest( concatenate( docNumber + checkDigit(docNumber), birthDate + checkDigit(birthDate), expirDate + checkDigit(expirDate) ) )
			String cat = docNumber + CheckDigit.weightedChecksum(docNumber) + 
						 birthDate + CheckDigit.weightedChecksum(birthDate) + 
						 expirDate + CheckDigit.weightedChecksum(expirDate);
			kseed = MessageDigest.getInstance(STRINGS[10]).digest( cat.getBytes() );
		} catch (NoSuchAlgorithmException e) { throw new DpiException(e); }
		return deriveKeys(kseed);
	}

	/**
	 * from shared secret, derive correct keys<br/>
	 * 3DES keys: k = digest( kseed[0:16] + counter ); counter 1 for the cipher key, 2 for the mac key
	 */
	public static SessionKey deriveKeys(byte[] kseed) throws DpiException {
		byte[] k3des_cipher = new byte[16];
		byte[] k3des_mac = new byte[16];
		byte[] cat = new byte[20];

		try {
			if (kseed.length< 16) throw new DpiException(STRINGS[2]);
			System.arraycopy(kseed, 0, cat, 0, 16); // cat = kseed[0:16] || 4 byte counter
			
			MessageDigest digest = MessageDigest.getInstance(STRINGS[3]);
			cat[19] = (byte)1; System.arraycopy(digest.digest(cat), 0, k3des_cipher, 0, 16);
			cat[19] = (byte)2; System.arraycopy(digest.digest(cat), 0, k3des_mac, 0, 16);
		} catch (NoSuchAlgorithmException e) { throw new DpiException(e); }
		return new SessionKey(kseed, k3des_cipher, k3des_mac);
	}

	/** ISO9797 padding */
	public static byte[] padIso9797(byte[] arr) throws IOException {
		int i=0;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
		outputStream.write(arr, 0, arr.length);
		outputStream.write(0x80);
		i = arr.length+1;

		while ( (i++)%8 != 0 ) { // pad 0 so current padded array is a multiple of 8
			outputStream.write(0);
		}

		return outputStream.toByteArray();
	}

	/** retail mac, computed over the ISO9797 padded data */
	public static byte[] computeMac(byte[] bytes, byte[] k3des_cipherMac) throws DpiException {
		byte[] k1mac = new byte[8];
		System.arraycopy(k3des_cipherMac, 0, k1mac, 0, 8);
		byte[] k2mac = new byte[8];
		System.arraycopy(k3des_cipherMac, 8, k2mac, 0, 8);

		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		SecretKeySpec cipher1Key = new SecretKeySpec(k1mac, STRINGS[15]);
		SecretKeySpec cipher2Key = new SecretKeySpec(k2mac, STRINGS[14]);

		// initialisation
		byte[] res;
		try {
			final Cipher cipher1 = Cipher.getInstance(STRINGS[12]);
			cipher1.init(Cipher.ENCRYPT_MODE, cipher1Key, iv);

			final Cipher cipher2 = Cipher.getInstance(STRINGS[13]);
			cipher2.init(Cipher.DECRYPT_MODE, cipher2Key, iv);

			// padding
			bytes = padIso9797(bytes);

			// compute mac
			byte[] cur = Arrays.copyOfRange(bytes, 0, 8);
			res = cipher1.doFinal(cur);
			byte[] slice = new byte[8];
			for (int i=1; i<(bytes.length>>3); i++) {
				for (int j=0; j<8; j++) slice[j]=(byte)(res[j]^bytes[j+i*8]);
				res = cipher1.doFinal(slice, 0, 8);
			}
			res = cipher2.doFinal(res, 0, 8);
			res = cipher1.doFinal(res, 0, 8);
		} catch (Exception e) {
			throw new DpiException(STRINGS[11], e);
		}
		return res;
	}

	/** DES3 cipher in enconding mode */
	private static byte[] encrypt3Des(byte[] k3des_cipher, byte[] bytes) throws DpiException {
		if (k3des_cipher.length==16) {
			// 2key->3key
			byte[] k3key = new byte[24];
			System.arraycopy(k3des_cipher, 0, k3key, 0, 16);
			System.arraycopy(k3des_cipher, 0, k3key, 16, 8);
			k3des_cipher=k3key;
		}

		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		SecretKeySpec cipherKey = new SecretKeySpec(k3des_cipher, STRINGS[8]);
		try {
			Cipher cipher = Cipher.getInstance(STRINGS[7]);
			cipher.init(Cipher.ENCRYPT_MODE, cipherKey, iv);
			return cipher.doFinal(bytes);
		} catch (Exception e) { throw new DpiException(e); }
	}

	/** DES3 cipher in decoding mode */
	private static byte[] decrypt3Des(byte[] k3des_cipher, byte[] bytes) throws DpiException {
		if (k3des_cipher.length==16) {
			// 2key->3key
			byte[] k3key = new byte[24];
			System.arraycopy(k3des_cipher, 0, k3key, 0, 16);
			System.arraycopy(k3des_cipher, 0, k3key, 16, 8);
			k3des_cipher=k3key;
		}

		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		SecretKeySpec cipherKey = new SecretKeySpec(k3des_cipher, STRINGS[1]);
		try {
			Cipher cipher = Cipher.getInstance(STRINGS[0]);
			cipher.init(Cipher.DECRYPT_MODE, cipherKey, iv);
			return cipher.doFinal(bytes);
		} catch (Exception e) { throw new DpiException(e); }
	}

	/** encrypt the initial block carrying the card challenge and append its mac */
	public static byte[] protectCommand(byte[] comm, SessionKey key) throws DpiException {
		byte[] secretCommand = initialBlock.clone();
		System.arraycopy(comm, 0, secretCommand,  8, 8);

		try {
			secretCommand = encrypt3Des(key.getCipherKey(), secretCommand);
			byte[] mac = computeMac(secretCommand, key.getMacKey());

			// append mac
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bo.write(secretCommand);
			bo.write(mac);
			byte[] ret = bo.toByteArray();
			bo.close();

			return ret;
		} catch (Exception e) {
			throw new DpiException(STRINGS[9], e);
		}
	}

	/** extract card/reader challenges and compute shared secret */
	public static SessionKey authenticateCard(byte[] rndCard, byte[] bigChallenge, SessionKey key) throws DpiException {
		final byte[] sentBlock = initialBlock.clone();
		System.arraycopy(rndCard, 0, sentBlock, 8, 8);

		//1 check mac
		byte[] secretData = Arrays.copyOfRange(bigChallenge, 0, 32);
		byte[] mac = computeMac(secretData, key.getMacKey());
		if (!ByteArrays.rangeEquals(mac, 0, bigChallenge, 32, 8)) throw new DpiException(STRINGS[4]);

		//2 decrypt and check challenges
		secretData = decrypt3Des(key.getCipherKey(), secretData);
		if (!ByteArrays.rangeEquals(sentBlock, 0, secretData, 8, 8)) throw new DpiException(STRINGS[6]);
		if (!ByteArrays.rangeEquals(sentBlock, 8, secretData, 0, 8)) throw new DpiException(STRINGS[5]);

		//3 compute SSC and session key
		byte[] ssc = new byte[8];
		System.arraycopy(rndCard, 4, ssc, 0, 4);
		System.arraycopy(sentBlock, 4, ssc, 4, 4);
		key = deriveKeys(ByteArrays.xorRange(secretData, 16, sentBlock, 16, 16));
		key.setSsc(ssc);

		return key;
	}

	private static void incrementCounter(byte[] ssc) {
		for (int i=7; i>=0; i--) {
			ssc[i]++;
			if (ssc[i]!=0) break; // no overflow, finish
		}
	}

	protected static byte[] buildCommand(SessionKey key, String args) throws DpiException {
		String hasLc="";
		String cdBlock = STRINGS[21];
		if (args.length()>10) {
			if (args.substring(8,10).equals(STRINGS[26])) {
				cdBlock+=STRINGS[25]+args.substring(10,14);
			}
		} else cdBlock+=STRINGS[23]+args.substring(8,10);

		incrementCounter(key.getSsc());
		byte[] maccedCommand = HexDateCodec.hexToBytes(HexDateCodec.toHex(key.getSsc())+STRINGS[18]+args.substring(2, 8)+STRINGS[17]+hasLc+cdBlock);

		// mac
		String mac = HexDateCodec.toHex(computeMac(maccedCommand, key.getMacKey()));

		return HexDateCodec.hexToBytes(STRINGS[22] + args.substring(2, 8) + (cdBlock.charAt(3)=='1' ? STRINGS[24] : STRINGS[20]) + cdBlock + STRINGS[16]+mac+STRINGS[19]);
	}

	protected static byte[] unwrapResponse(SessionKey key, byte[] apdu) throws DpiException {
		byte[] data=null;
		int offset=0;
		if (apdu.length<=offset) return null;
		if (apdu[offset]==((byte)0x87)) {
			if (apdu.length<offset+2) return null;
			int size=0;
			int shift=0;
			if ((apdu[offset+1]&0x0ff) > 0x80) {
				shift=(apdu[offset+1]&0x0ff) - 0x81 + 1;
				if (apdu.length<offset+2+shift) return null;
				for (int i=offset+2; i<offset+2+shift; i++) {
					size=size*0x100 + (apdu[i]&0x0ff); // parse multiple bytes length
					if (size>apdu.length) return null;
				}
			} else size=apdu[offset+1]&0x0ff; // parse short length;
			size--;
			if (size<1 || offset+3+shift+size>apdu.length) return null;

			// skip tag, length bytes and padding indicator
			data = new byte[size];
			System.arraycopy(apdu, offset+3+shift, data, 0, size);
			offset+=size+3+shift;

			byte[] decoded = decrypt3Des(key.getCipherKey(), data); // decode using 3DES
			int n=decoded.length-1; // unpad decoded data with ISO 9797 pseudo padding
			while (n>=0 && decoded[n]!=((byte)0x80)) {
				n--;
			}
			if (n<0) return null;
			data = new byte[n+2];
			System.arraycopy(decoded, 0, data, 0, n);
		}

		if (apdu.length<=offset) return null;
		if (apdu[offset]==((byte)0x99)) {
			if (apdu.length<offset+4) return null;
			if (data==null) data=new byte[2];
			System.arraycopy(apdu, offset+2, data, data.length-2, 2);
			offset+=4;
		}
		if (apdu.length<=offset) return null;
		if (apdu[offset]!=((byte)0x8e)) return null;

		incrementCounter(key.getSsc());
		// check the mac of ssc, DO87 and DO99
		byte[] ssc = key.getSsc();
		byte[] maccedResponse = Arrays.copyOf(ssc, ssc.length+offset);
		System.arraycopy(apdu, 0, maccedResponse, ssc.length, offset);
		if (apdu.length<offset+10 || !ByteArrays.rangeEquals(computeMac(maccedResponse, key.getMacKey()), 0, apdu, offset+2, 8)) throw new DpiException(STRINGS[4]);

		return data;
	}

	/** build smcommand*/
	public static byte[] transmitCommand(CardChannel cardChannel, SessionKey key, String hex) throws DpiException {
		try {
			byte[] command = buildCommand(key, hex);
			ResponseAPDU resp = cardChannel.transmit(new CommandAPDU( command )); // card communication
			byte[] apdu = resp.getBytes();

			return unwrapResponse(key, apdu);
		} catch (CardException e) { throw new DpiException(e); }
	}
}

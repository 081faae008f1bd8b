// Stand-in for an identity card in a reader: it plays a card, read from a folder, to vsmartcard's vpcd reader driver.
package vcard;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an identity card: the card is in the reader while it is connected to vpcd's port.
 * A card is a folder: its ATR in the file ATR, a DF in each folder (an AID or a FID), an EF in each file (a FID).
 * It answers SELECT, READ BINARY, and Basic Access Control with secure messaging as ICAO 9303 has them.
 * Run: java stubs/vcard/VirtualCard.java CARD_FOLDER [PORT]
 */
public class VirtualCard {
	private static final String HOST = "localhost";	// vpcd runs on this machine
	private static final SecureRandom random = new SecureRandom();

	private final Path root;
	private Socket socket;
	private Thread thread;

	private Path df;		// current DF
	private Path ef;		// current EF
	private byte[] rndIcc;	// last challenge given
	private byte[] kEnc, kMac, ssc;	// secure messaging session, null before BAC

	public VirtualCard(Path root) {
		this.root = root;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/vcard/VirtualCard.java CARD_FOLDER [PORT]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
		VirtualCard card = new VirtualCard(Paths.get(args[0]));
		card.insert(port);
		System.out.println("Card " + args[0] + " is in the reader on port " + port + "; Ctrl-C takes it out");
		card.thread.join();
	}

	/** puts the card in the reader that listens on the given port */
	public void insert(int port) throws IOException {
		socket = new Socket(HOST, port);
		thread = new Thread(this::serve, "VirtualCard");
		thread.setDaemon(true);
		thread.start();
	}

	/** takes the card out */
	public void remove() throws IOException, InterruptedException {
		socket.close();
		thread.join();
	}

	/** vpcd's protocol: each message is a 2-byte length and that many bytes; a 1-byte message is a control */
	private void serve() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			reset();
			while (true) {
				byte[] msg = new byte[in.readUnsignedShort()];
				in.readFully(msg);
				byte[] answer = null;
				if (msg.length != 1) answer = process(msg);
				else if (msg[0] == 4) answer = Files.readAllBytes(root.resolve("ATR"));
				else reset();	// power off, power on, reset
				if (answer != null) {
					out.writeShort(answer.length);
					out.write(answer);
					out.flush();
				}
			}
		} catch (IOException e) {
			// the card is out
		}
	}

	private void reset() {
		df = root;
		ef = null;
		rndIcc = null;
		kEnc = kMac = ssc = null;
	}

	private byte[] process(byte[] apdu) throws IOException {
		try {
			if (apdu[0] == 0x0C && kMac != null) return secure(apdu);
			switch (apdu[1] & 0xFF) {
				case 0xA4: return select(apdu[2], data(apdu));
				case 0xB0: return readBinary(apdu[2] & 0xFF, apdu[3] & 0xFF, ne(apdu));
				case 0x84: rndIcc = randomBytes(8); return concat(rndIcc, sw(0x9000));
				case 0x82: return authenticate(data(apdu));
				default: return sw(0x6D00);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			return sw(0x6F00);
		}
	}

	private byte[] select(byte p1, byte[] data) {
		String hex = hex(data);
		Path p;
		if (p1 == 4) {
			p = root.resolve(hex);
			if (!Files.isDirectory(p)) return sw(0x6A82);
		} else if (p1 == 8) {
			p = root;
			for (int i = 0; i < hex.length(); i += 4) p = p.resolve(hex.substring(i, i + 4));
		} else {
			p = hex.equals("3F00") ? root : df.resolve(hex);
		}
		if (Files.isDirectory(p)) {
			df = p;
			ef = null;
		} else if (Files.isRegularFile(p)) {
			df = p.getParent();
			ef = p;
		} else {
			return sw(0x6A82);
		}
		return sw(0x9000);
	}

	private byte[] readBinary(int p1, int p2, int ne) throws IOException {
		int offset = p1 << 8 | p2;
		if ((p1 & 0x80) != 0) {
			Path p = df.resolve(String.format("01%02X", p1 & 0x1F));
			if (!Files.isRegularFile(p)) return sw(0x6A82);
			ef = p;
			offset = p2;
		}
		if (ef == null) return sw(0x6986);
		byte[] content = Files.readAllBytes(ef);
		if (offset >= content.length) return sw(0x6B00);
		return concat(Arrays.copyOfRange(content, offset, Math.min(content.length, offset + ne)), sw(0x9000));
	}

	/** EXTERNAL AUTHENTICATE of Basic Access Control, with the keys of the MRZ in EF 0101 of the current DF */
	private byte[] authenticate(byte[] data) throws Exception {
		String line = new String(Files.readAllBytes(df.resolve("0101")), StandardCharsets.US_ASCII).substring(5 + 44);
		String seed = line.substring(0, 10) + line.substring(13, 20) + line.substring(21, 28);
		byte[] kseed = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(seed.getBytes(StandardCharsets.US_ASCII)), 16);
		byte[] enc = deriveKey(kseed, 1), mac = deriveKey(kseed, 2);
		byte[] eIfd = Arrays.copyOf(data, 32);
		if (rndIcc == null || data.length != 40 || !Arrays.equals(mac(mac, eIfd), Arrays.copyOfRange(data, 32, 40))) return sw(0x6300);
		byte[] s = crypt(Cipher.DECRYPT_MODE, enc, eIfd);
		if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIcc)) return sw(0x6300);
		byte[] kIcc = randomBytes(16);
		byte[] eIcc = crypt(Cipher.ENCRYPT_MODE, enc, concat(rndIcc, Arrays.copyOf(s, 8), kIcc));
		byte[] sessionSeed = new byte[16];
		for (int i = 0; i < 16; i++) sessionSeed[i] = (byte) (kIcc[i] ^ s[16 + i]);
		kEnc = deriveKey(sessionSeed, 1);
		kMac = deriveKey(sessionSeed, 2);
		ssc = concat(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(s, 4, 8));
		return concat(eIcc, mac(mac, eIcc), sw(0x9000));
	}

	/** a secure messaging command: checks its MAC, runs the command inside and protects its answer */
	private byte[] secure(byte[] apdu) throws Exception {
		byte[] data = data(apdu);	// DO97, then DO8E
		int macAt = data.length - 10;
		increment(ssc);
		byte[] input = concat(ssc, pad(Arrays.copyOf(apdu, 4)), Arrays.copyOf(data, macAt));
		// A wrong MAC answers 6988 but keeps the session keys, and plain commands after BAC are
		// still served. An ICAO 9303 chip ends secure messaging on either.
		if (data[macAt] != (byte) 0x8E || !Arrays.equals(mac(kMac, input), Arrays.copyOfRange(data, macAt + 2, data.length))) return sw(0x6988);
		// Everything between the first two bytes and DO8E is taken as Le. Command data sent in a
		// DO87, which an ICAO 9303 chip decrypts, is not handled here.
		byte[] le = Arrays.copyOfRange(data, 2, macAt);
		byte[] rsp = process(concat(new byte[] { 0, apdu[1], apdu[2], apdu[3] }, new byte[le.length == 2 ? 1 : 0], le));

		increment(ssc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (rsp.length > 2) {
			byte[] enc = crypt(Cipher.ENCRYPT_MODE, kEnc, pad(Arrays.copyOf(rsp, rsp.length - 2)));
			int n = enc.length + 1;
			out.write(0x87);
			if (n > 0xFF) out.write(new byte[] { (byte) 0x82, (byte) (n >> 8) });
			else if (n > 0x7F) out.write(0x81);
			out.write(n);
			out.write(1);
			out.write(enc);
		}
		out.write(new byte[] { (byte) 0x99, 2, rsp[rsp.length - 2], rsp[rsp.length - 1] });
		byte[] mac = mac(kMac, concat(ssc, out.toByteArray()));
		out.write(new byte[] { (byte) 0x8E, 8 });
		out.write(mac);
		out.write(sw(0x9000));
		return out.toByteArray();
	}

	private static byte[] deriveKey(byte[] kseed, int counter) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(concat(kseed, new byte[] { 0, 0, 0, (byte) counter }));
		return Arrays.copyOf(digest, 16);
	}

	/** two-key 3DES in CBC mode with a zero IV */
	private static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
		return cipher.doFinal(data);
	}

	/** ISO 9797-1 MAC algorithm 3: DES in CBC mode over all blocks but the last, then 3DES over the last */
	private static byte[] mac(byte[] key, byte[] data) throws Exception {
		byte[] padded = pad(data);
		int last = padded.length - 8;
		byte[] block = Arrays.copyOfRange(padded, last, padded.length);
		if (last > 0) {
			Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
			byte[] chained = des.doFinal(padded, 0, last);
			for (int i = 0; i < 8; i++) block[i] ^= chained[last - 8 + i];
		}
		return crypt(Cipher.ENCRYPT_MODE, key, block);
	}

	private static byte[] pad(byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
		padded[data.length] = (byte) 0x80;
		return padded;
	}

	private static void increment(byte[] counter) {
		for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--);
	}

	/** the command data of a short APDU */
	private static byte[] data(byte[] apdu) {
		return apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
	}

	/** the most bytes expected in the answer, from a short or an extended Le */
	private static int ne(byte[] apdu) {
		if (apdu.length == 7 && apdu[4] == 0) {
			int n = (apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF;
			return n == 0 ? 65536 : n;
		}
		int n = apdu.length == 5 ? apdu[4] & 0xFF : 0;
		return n == 0 ? 256 : n;
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static byte[] randomBytes(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02X", b));
		return sb.toString();
	}
}

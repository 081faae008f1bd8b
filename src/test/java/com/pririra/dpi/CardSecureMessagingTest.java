/*
 * Checks CardSecureMessaging against fixed published vectors. It derives keys from document
 * number, birth date and expiry date, protects the challenge answer, authenticates the card's
 * reply, and checks the send sequence counter this yields. It then wraps one READ BINARY and
 * unwraps its response. The second test changes one bit of a MAC in each direction and expects
 * DpiException with "Card MAC mismatch".
 */
package com.pririra.dpi;

import static com.pririra.dpi.HexDateCodec.hexToBytes;
import static com.pririra.dpi.HexDateCodec.toHex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Basic Access Control and secure messaging against the worked example of ICAO 9303 part 11.
 */
public class CardSecureMessagingTest {
	private static final byte[] RND_ICC = hexToBytes("4608F91988702212");
	private static final String CARD_ANSWER = "46B9342A41396CD7386BF5803104D7CEDC122B9132139BAF2EEDC94EE178534F2F2D235D074D7449";

	@Test
	public void authenticatesAndProtectsAsIcaoDoes() throws Exception {
		SessionKey keys = CardSecureMessaging.deriveSessionKeys("L898902C<", "690806", "940623");
		assertEquals("72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F25F1448EEA8AD90A7",
				toHex(CardSecureMessaging.protectCommand(RND_ICC, keys)));

		SessionKey session = CardSecureMessaging.authenticateCard(RND_ICC, hexToBytes(CARD_ANSWER), keys);
		// The counter joins the last 4 bytes of RND.ICC, 88702212, with the last 4 bytes of the
		// terminal's random, 0C06C226.
		assertEquals("887022120C06C226", toHex(session.getSsc()));

		// Presets the counter to the example's value for this exchange, so the MACs match the
		// published bytes.
		session.setSsc(hexToBytes("887022120C06C228"));
		assertEquals("0CB000000D9701048E08ED6705417E96BA5500", toHex(CardSecureMessaging.buildCommand(session, "00B0000004")));
		assertEquals("60145F019000", toHex(CardSecureMessaging.unwrapResponse(session,
				hexToBytes("8709019FF0EC34F9922651990290008E08AD55CC17140B2DED9000"))));
	}

	@Test
	public void refusesACardAnswerWithAWrongMac() throws Exception {
		SessionKey keys = CardSecureMessaging.deriveSessionKeys("L898902C<", "690806", "940623");
		byte[] answer = hexToBytes(CARD_ANSWER);
		// Byte 39 is the last byte of the 40-byte answer and lies inside its 8-byte MAC.
		answer[39] ^= 1;
		try {
			CardSecureMessaging.authenticateCard(RND_ICC, answer, keys);
			fail();
		} catch (DpiException e) {
			assertEquals("Card MAC mismatch", e.getMessage());
		}

		SessionKey session = CardSecureMessaging.authenticateCard(RND_ICC, hexToBytes(CARD_ANSWER), keys);
		session.setSsc(hexToBytes("887022120C06C228"));
		try {
			// Same response as above except that one MAC byte, ED, becomes EC.
			CardSecureMessaging.unwrapResponse(session, hexToBytes("8709019FF0EC34F9922651990290008E08AD55CC17140B2DEC9000"));
			fail();
		} catch (DpiException e) {
			assertEquals("Card MAC mismatch", e.getMessage());
		}
	}
}

package com.pririra;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import vcard.VirtualCard;

public class CardMonitorTest {
	@Test
	public void tellsWhenACardIsPutInAndTakenOut() throws Exception {
		BlockingQueue<CardState> states = new LinkedBlockingQueue<CardState>();
		CardMonitor monitor = new CardMonitor("Virtual PCD 00 00");
		monitor.addListener(event -> states.add(event.getState()));
		VirtualCard card = new VirtualCard(Paths.get("stubs/cards/v1"));
		try {
			// The port the virtual reader's driver listens on, the same as CardReadingTest.PORT
			// and VirtualCard's default.
			card.insert(35963);
			// poll gives null after 10 s, so a missing event fails the assert instead of hanging.
			assertEquals(CardState.PRESENT, states.poll(10, TimeUnit.SECONDS));
			card.remove();
			assertEquals(CardState.ABSENT, states.poll(10, TimeUnit.SECONDS));
		} finally {
			monitor.stop();
			card.remove();
		}
	}
}

/*
 * Runs the readers end to end against the sample cards in stubs/cards/v1 and v2. Each card is
 * played by a VirtualCard connected to port 35963, so the reader Virtual PCD 00 00 sees it
 * inserted. insert connects and opens a channel; remove disconnects and waits until the card is
 * gone. remove runs after each test and is also called between cards within a test. Expected
 * values come partly from the sample files, read through fileFrom, and the failure cases use
 * altered copies in a temporary folder.
 */
package com.pririra.dpi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vcard.VirtualCard;

/**
 * Reads the sample cards of stubs/cards, put in pcscd's virtual reader by the card stand-in.
 */
public class CardReadingTest {
	static final String READER = "Virtual PCD 00 00";
	static final int PORT = 35963;
	static final Path V1 = Paths.get("stubs/cards/v1"), V2 = Paths.get("stubs/cards/v2");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CardTerminal terminal;
	private VirtualCard card;
	private Card connection;

	/**
	 * Sets the fields that remove later undoes; if the reader does not see the card within 10 s,
	 * the test fails.
	 */
	private CardChannel insert(Path folder) throws Exception {
		terminal = TerminalFactory.getDefault().terminals().getTerminal(READER);
		card = new VirtualCard(folder);
		card.insert(PORT);
		assertTrue(terminal.waitForCardPresent(10000));
		connection = terminal.connect("*");
		return connection.getBasicChannel();
	}

	@After
	public void remove() throws Exception {
		// Disconnects before the card is pulled. Both fields are nulled, so a second call, as
		// after an explicit remove inside a test, does nothing.
		if (connection != null) connection.disconnect(false);
		connection = null;
		if (card != null) {
			card.remove();
			card = null;
			// Waiting here keeps the next insert from finding the previous card still present.
			assertTrue(terminal.waitForCardAbsent(10000));
		}
	}

	/** a copy of a sample card, to change one of its files */
	private Path copy(Path sample) throws Exception {
		// Files.walk yields the root first and each folder before its content, so folders exist
		// before their files are copied into them. Copying a folder makes an empty one, and
		// REPLACE_EXISTING lets the already created empty root be replaced.
		Path target = tmp.newFolder().toPath();
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, target.resolve(sample.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target;
	}

	/**
	 * Drops the first offset bytes of the file; offset 5 on EF 0101, for example, leaves the text
	 * after its leading 5 bytes.
	 */
	private static byte[] fileFrom(Path file, int offset) throws Exception {
		byte[] content = Files.readAllBytes(file);
		return Arrays.copyOfRange(content, offset, content.length);
	}

	/** reads a card as a caller does: its generation first, then the reader for it */
	private ExtendedCardData read(Path folder) throws Exception {
		CardChannel channel = insert(folder);
		// Same order of calls as in ReadCard: query the generation, create the matching reader,
		// then read through the same channel.
		return AbstractFingerprintReader.createReader(AbstractFingerprintReader.queryReaderType(channel)).readFingerprint(channel);
	}

	@Test
	public void listsTheVirtualReaders() throws Exception {
		// containsAll also passes when more readers are present than these two.
		assertTrue(new ReaderLister().listReaders().containsAll(Arrays.asList(READER, "Virtual PCD 00 01")));
	}

	@Test
	public void tellsTheGenerationsApart() throws Exception {
		assertEquals(CardVersion.v1, AbstractFingerprintReader.queryReaderType(insert(V1)));
		assertTrue(AbstractFingerprintReader.createReader(CardVersion.v1) instanceof IdCardReader);
		// Removes the first card before inserting the second, so the reader does not still report
		// the first card.
		remove();
		assertEquals(CardVersion.v2, AbstractFingerprintReader.queryReaderType(insert(V2)));
		assertTrue(AbstractFingerprintReader.createReader(CardVersion.v2) instanceof ProfileReader);
	}

	@Test
	public void readsAFirstGenerationCard() throws Exception {
		ExtendedCardData data = read(V1);
		assertEquals("JUAN CARLOS", data.getName());
		assertEquals("PEREZ GARCIA", data.getSurname());
		assertEquals("15/03/1985", data.getBirthDate());
		assertEquals("1234567", data.getDocumentNumber());
		assertEquals("RENAP", data.getIssuingAuthority());
		assertEquals("A", data.getCardStatus());
		// The expected MRZ comes from the sample file itself, so editing that file changes the
		// expectation with it.
		assertEquals(new String(fileFrom(V1.resolve("A0000002471001/0101"), 5), "US-ASCII"), data.getMrz());
		assertArrayEquals(fileFrom(V1.resolve("A0000002471001/0102"), 104), data.getRawData());
		// The card number comes out as decimal text, here 19088743.
		assertEquals(String.valueOf(0x01234567), data.getCardNumber());
		assertEquals(Arrays.asList(CardItem.RIGHT_THUMB, CardItem.LEFT_INDEX), data.getEntries());
	}

	@Test
	public void readsASecondGenerationCard() throws Exception {
		ExtendedCardData data = read(V2);
		assertEquals("L898902C<", data.getName());
		assertEquals("ERIKSSON", data.getSurname());
		assertEquals("23/06/1994", data.getExpiryDate());
		assertEquals("OBERTHUR TECHNOLOGIES", data.getManufacturer());
		assertEquals("CASADA", data.getMaritalStatus());
		assertEquals("UTO-0001", data.getTag());
		assertEquals(Arrays.asList(CardItem.RIGHT_INDEX, CardItem.LEFT_INDEX), data.getEntries());
		assertEquals("2547123450101", data.getCardNumber());
		assertEquals(new String(fileFrom(V2.resolve("A0000002471001/0101"), 5), "US-ASCII"), data.getMrz());
		assertArrayEquals(fileFrom(V2.resolve("A0000002471001/0102"), 78), data.getImage());
	}

	/**
	 * Bounds the three insert/remove cycles, each of which can wait up to 10 s for the card to
	 * appear and again for it to leave.
	 */
	@Test(timeout = 60000)
	public void failsOnACardThatCantBeRead() throws Exception {
		// a birth date in the record that is not the one of the MRZ gives other keys
		Path mismatched = copy(V2);
		byte[] record = Files.readAllBytes(mismatched.resolve("F044504932/0101"));
		System.arraycopy("07/08/1969".getBytes("US-ASCII"), 0, record, 290, 10);
		Files.write(mismatched.resolve("F044504932/0101"), record);
		try {
			new ProfileReader().readFingerprint(insert(mismatched));
			fail();
		} catch (DpiException e) {
			assertEquals("Card authentication failed", e.getMessage());
		}
		remove();

		Path noFingers = copy(V1);
		// Deleting EF 2F03 from the copy makes the first-generation reader fail when it selects
		// its fingerprint file.
		Files.delete(noFingers.resolve("2F03"));
		try {
			new IdCardReader().readFingerprint(insert(noFingers));
			fail();
		} catch (DpiException e) {
			assertEquals("Error selecting the fingerprint file", e.getMessage());
		}
		remove();

		// a photo file shorter than its header says
		Path shortPhoto = copy(V2);
		Path photo = shortPhoto.resolve("A0000002471001/0102");
		Files.write(photo, Arrays.copyOf(Files.readAllBytes(photo), 300));
		try {
			new ProfileReader().readFingerprint(insert(shortPhoto));
			fail();
		} catch (DpiException e) {
			// Only the start of the message is checked.
			assertTrue(e.getMessage().startsWith("Error reading the photo"));
		}
	}
}

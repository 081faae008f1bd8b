/*
 * Command-line example that prints the reader names, picks the reader named by the first argument
 * or else the first one listed, and watches it with a CardMonitor. A PRESENT event, or a card
 * already in the reader at start, leads to read. read connects, asks the card for its generation,
 * lets the matching reader pull the data, and prints each non-null bean property of
 * ExtendedCardData. The main thread then sleeps, so the listener keeps handling cards until the
 * process is killed.
 */
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;

import com.pririra.CardMonitor;
import com.pririra.CardState;
import com.pririra.dpi.AbstractFingerprintReader;
import com.pririra.dpi.CardVersion;
import com.pririra.dpi.ExtendedCardData;
import com.pririra.dpi.ReaderLister;

/**
 * Lists the readers, watches one of them and reads each card that is put in it, until it is stopped.
 * Run: mvn -q test-compile exec:java [-Dexec.args="'Virtual PCD 00 00'"]
 */
public class ReadCard
{
	public static void main(String[] args) throws Exception
	{
		List<String> readers = new ReaderLister().listReaders();
		System.out.println("Readers: " + readers);
		// With no argument and an empty reader list, readers.get(0) throws
		// IndexOutOfBoundsException before any monitoring starts.
		String name = args.length > 0 ? args[0] : readers.get(0);

		CardMonitor monitor = new CardMonitor(name);
		monitor.addListener(event -> {
			System.out.println(name + ": " + event.getState());
			if (event.getState() == CardState.PRESENT)
			{
				read(monitor.getTerminal());
			}
		});
		System.out.println("Watching " + name + ", Ctrl-C stops");
		// Reads a card that is already in the reader at start, in addition to the cards the
		// listener reports later.
		if (monitor.getTerminal().isCardPresent())
		{
			read(monitor.getTerminal());
		}
		// Blocks main indefinitely so the program does not end here; from now on the listener does
		// the work.
		Thread.sleep(Long.MAX_VALUE);
	}

	private static void read(CardTerminal terminal)
	{
		try
		{
			// "*" lets the terminal use any protocol the card supports.
			Card card = terminal.connect("*");
			try
			{
				CardChannel channel = card.getBasicChannel();
				// The generation must be known first, because createReader picks the reader class
				// from it.
				CardVersion version = AbstractFingerprintReader.queryReaderType(channel);
				ExtendedCardData data = AbstractFingerprintReader.createReader(version).readFingerprint(channel);
				System.out.println("Card " + version + ":");
				// Object.class as stop class lists the properties of ExtendedCardData and CardData
				// but not getClass; a byte array (a photo) is printed only as its length.
				for (PropertyDescriptor field : Introspector.getBeanInfo(ExtendedCardData.class, Object.class).getPropertyDescriptors())
				{
					Object value = field.getReadMethod().invoke(data);
					if (value == null)
					{
						continue;
					}
					if (value instanceof byte[])
					{
						value = ((byte[]) value).length + " bytes";
					}
					System.out.println("  " + field.getName() + ": " + value);
				}
			}
			finally
			{
				// Runs even when reading throws; false disconnects without resetting the card.
				card.disconnect(false);
			}
		}
		catch (Exception e)
		{
			// Errors are printed and swallowed here, so a bad card does not end the listener or
			// main.
			System.out.println("The card can't be read: " + e.getMessage());
		}
	}
}

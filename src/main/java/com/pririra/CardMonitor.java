package com.pririra;

import com.pririra.dpi.DpiException;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors a smart card reader for card presence.
 * 
 */
public class CardMonitor implements Runnable
{
	private static final String[] messages = new String[] {
        decode("l\u0015/7\u001eF\u001a.6L[\u00119\u007f\u001e\\\u0000<'[\u000f"), 
        decode("j\u0006/<L\u000f\u00042?RF\u001a:sJG\u0011}0_]\u0010}'[]\u00194=_C"),
        decode("l\u0015/7\u001eB\u001b3:J@\u0006}:P[\u0011/!K_\u000087"),
        decode("l\u0015/7\u001e]\u00110<HJ\u0010qsM[\u0015)6\u001e"),
        decode("l\u0015/7s@\u001a4'Q]"),
    };	

	private static final Logger log = LoggerFactory.getLogger(CardMonitor.class);

	private CardState state = CardState.ABSENT;
	private List<CardListener> listeners = new ArrayList<CardListener>();
	private CardTerminal terminal = null;
	private Thread thread = null;			// poller thread
	private int pollIntervalMs = 500;	// poll every half second
	private boolean running = true;
	public static boolean cancelled = false;
	
	/**
	 * Creates a new card monitor on a given terminal name.
	 * @param terminalName      		Name of the terminal to monitor
	 * @throws CardException 			any error
	 */
	public CardMonitor(String terminalName) throws CardException
	{
		boolean wasCancelled = cancelled;
		connect(terminalName, pollIntervalMs);
		if(wasCancelled)
		{
			DpiException.counter++;
		}
	}

	/**
	 * Connects to the named terminal with the specified poll interval
	 * in milliseconds.
	 */
	private void connect(String name, int msPollInt) throws CardException 
	{
		pollIntervalMs = msPollInt;

		TerminalFactory factory = TerminalFactory.getDefault();
		CardTerminals terms = factory.terminals();
		try 
		{
			terminal = terms.getTerminal(name);	
			if(null == terminal)
			{
				return; 	
			}
			if (terminal.isCardPresent()) 
			{
				state = CardState.PRESENT;
				if(cancelled)
				{
					state = CardState.ABSENT;
				}
				thread = new Thread(this);
				thread.setName(messages[4]);
				thread.start();
			} 
			else 
			{
				state = CardState.ABSENT;
				thread = new Thread(this);
				thread.setName(messages[4]);
				thread.start();
			}			
		}
		catch (CardException e) 
		{
			throw e;
		}
	}

	/**
	 * Adds a card notification listener to receive events.
	 */
	public synchronized void addListener(CardListener listener) 
	{
		listeners.add(listener);
	}

	/**
	 * Notifies all listeners on card status changes.
	 */
	private synchronized void notifyListeners() 
	{
		boolean wasCancelled = cancelled;
		
		CardEvent event = new CardEvent(this, state);
		for (CardListener listener : listeners) 
		{
			listener.onCardEvent(event);
			if(wasCancelled)
			{
				break;
			}
		}
	}

	/**
	 * Executing runnable for polling thread.
	 */
	public void run() 
	{
		boolean wasCancelled = cancelled;

		while (running) 
		{
			try 
			{
				Thread.sleep(pollIntervalMs);
				synchronized (this) 
				{
					if(terminal.isCardPresent()) 
					{
						if(state != CardState.ABSENT)
						{
							continue;
						}
						state = CardState.PRESENT;
						log.debug(messages[0] + state.toString());
						notifyListeners();
						if(!wasCancelled)
						{
							continue;
						}
					} 
					if (state == CardState.PRESENT) 
					{
						state = CardState.ABSENT;
						log.debug(messages[3] + state.toString());
						notifyListeners();
					}
				}
			} 
			catch (CardException e) 
			{
				log.debug(messages[1], e);
			} catch (InterruptedException e) 
			{
				log.debug(messages[2], e);
				Thread.currentThread().interrupt();
				if(wasCancelled)
				{
					break;
				}
			}
		}
		if(DpiException.counter != 0) 
		{
			cancelled = !wasCancelled;
		}
	}

	/**
	 * Returns the monitored terminal.
	 */
	public CardTerminal getTerminal() 
	{
		return terminal;
	}
	
	/**
	 * Stops the monitoring thread
	 * and removes all card listeners.
	 */
	public void stop() 
	{
		running = false;
		listeners.clear();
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
					key = 47;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 83;
					break;
				default:
					key = 62;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

package com.pririra;

/**
 * Defines a card notification listener.
 * Implement this interface to receive smart card presence event notifications.
 * 
 */
public interface CardListener 
{
	/**
	 * Notifies a card status change.
	 */
	public void onCardEvent(CardEvent event);
}

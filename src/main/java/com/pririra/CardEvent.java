package com.pririra;

import java.util.EventObject;

/**
 * Represents a card presence/absence event.
 * 
 */
public class CardEvent extends EventObject 
{
	private CardState state = null;
	
	/**
	 * Creates a new event object.
	 * @param source	Object that is the source of the event
	 * @param state		Card state to report
	 */
	public CardEvent(Object source, CardState state) 
	{
		super(source);
		this.state = state;		
	}	

	/**
	 * Returns the reported card state.
	 */
	public CardState getState() 
	{
		return state;
	}
}

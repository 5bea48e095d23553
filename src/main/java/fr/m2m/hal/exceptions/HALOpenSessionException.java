package fr.m2m.hal.exceptions;

/**
 * A session with the unit could not be opened.
 */
public class HALOpenSessionException extends HALException
{
	public HALOpenSessionException()
	{
		super("Open session failed");
	}
}

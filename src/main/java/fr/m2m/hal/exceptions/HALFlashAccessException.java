package fr.m2m.hal.exceptions;

/**
 * The unit's flash does not hold the firmware asked for.
 */
public class HALFlashAccessException extends HALException
{
	public HALFlashAccessException()
	{
		super("Flash access failed");
	}
}

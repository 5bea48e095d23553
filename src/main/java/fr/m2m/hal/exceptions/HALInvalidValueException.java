package fr.m2m.hal.exceptions;

/**
 * A value given to the HAL is out of its allowed range.
 */
public class HALInvalidValueException extends HALException
{
	public HALInvalidValueException(String message)
	{
		super(message);
	}

	public HALInvalidValueException(String name, int value)
	{
		super("Invalid value for " + name + ": " + value);
	}

	public HALInvalidValueException(String name, String reason)
	{
		super("Invalid value for " + name + ": " + reason);
	}
}

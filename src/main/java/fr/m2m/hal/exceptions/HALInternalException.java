package fr.m2m.hal.exceptions;

/**
 * An error inside the HAL itself: a forbidden call or a failure of a lower layer.
 */
public class HALInternalException extends HALException
{
	public HALInternalException(String message)
	{
		super(message);
	}

	public HALInternalException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

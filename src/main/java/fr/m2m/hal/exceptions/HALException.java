package fr.m2m.hal.exceptions;

/**
 * Base of the HAL errors; unchecked, so settings and platform methods declare nothing.
 */
public class HALException extends RuntimeException
{
	public HALException(String message)
	{
		super(message);
	}

	public HALException(Throwable cause)
	{
		super(cause);
	}

	public HALException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

package fr.m2m.hal.exceptions;

/**
 * The operation is not available on this platform or firmware.
 */
public class HALUnsupportedOperationException extends HALException
{
	public HALUnsupportedOperationException()
	{
		super("Unsupported operation");
	}

	public HALUnsupportedOperationException(String message)
	{
		super(message);
	}
}

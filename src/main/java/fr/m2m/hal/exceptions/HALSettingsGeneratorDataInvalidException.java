package fr.m2m.hal.exceptions;

/**
 * The settings handed to a settings generator cannot be turned into a settings buffer.
 */
public class HALSettingsGeneratorDataInvalidException extends HALException
{
	public HALSettingsGeneratorDataInvalidException(String message)
	{
		super(message);
	}
}

package fr.m2m.hal.exceptions;

/**
 * Writing the settings or their tables to files failed.
 */
public class HALExportSettingsException extends HALException
{
	public HALExportSettingsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

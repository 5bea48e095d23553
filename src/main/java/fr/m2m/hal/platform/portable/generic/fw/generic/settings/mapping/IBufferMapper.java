package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads and writes the named parameters of a settings buffer. numIteration is the timeslot for
 * per-timeslot groups, the array index for numbered groups and 0 for single ones.
 */
public interface IBufferMapper
{
	void initializeWithDefaultValues();

	int getSettingsSize();

	int getExtraSettingsSize();

	int getExtraSettingsOffset();

	int getTimeslotCount();

	/**
	 * Counts the parameters named pattern, or pattern followed by digits.
	 */
	int countParam(String pattern);

	int getParamSizeInBit(String paramName);

	SettingType getParamType(String paramName);

	void setSignedValue(String paramName, int numIteration, int value);

	int getSignedParam(String paramName, int numIteration);

	void setUnsignedValue(String paramName, int numIteration, int value);

	int getUnsignedParam(String paramName, int numIteration);

	void setFloatValue(String paramName, int numIteration, float value);

	void setBoolean(String key, int numIteration, boolean value);

	/**
	 * Writes values[i] at iteration i.
	 */
	void setFloatArray(String key, double[] values);

	void setUnsignedArray(String key, int[] values);

	void setSignedArray(String key, int[] values);

	void exportSettingsInTxtFormat(File file, String... excludedParamsGroups) throws IOException;

	void exportSettingsInTxtFormatOld(File file, String... excludedParamsGroups) throws IOException;

	void exportSettingsInBinaryFile(File file) throws IOException;

	ByteBuffer getBuffer();

	/**
	 * Math.round(value / granularity).
	 */
	int round(double value, double granularity);
}

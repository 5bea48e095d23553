/*
 * Holds one BufferMapper built from the mapping and settings groups of an IGroupGenerator and
 * forwards every settings read, write and export to it. The padding and extra-settings offset and
 * size are fixed when the object is built and are passed to each new BufferMapper. The mapper is
 * rebuilt only when the timeslot count changes or when updateGroups reloads the groups; otherwise
 * it is just reset to defaults. Building the object already creates a one-timeslot mapper, so the
 * delegating methods can be called right after construction.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class BufferMapperSupport implements IBufferMapperSupport
{

	/**
	 * Used as the padding block size when a caller gives none; the extra-settings offset and size
	 * then default to 0.
	 */
	public static final int DEFAULT_SETTINGS_BUFFER_PADDING_BLOCK_SIZE = 8;

	/**
	 * Replaced, never mutated in place by this class, whenever the timeslot count or the groups
	 * change. Callers holding the ByteBuffer from getBuffer may therefore end up with a buffer
	 * that is no longer used.
	 */
	private IBufferMapper bufferMapper;
	private final IGroupGenerator groupGenerator;
	private List<MappingGroup> mappingGroups;
	private SettingsGroup[] settingsGroups;
	private final int settingsBuffPaddingInBytes;
	private final int extraSettingsOffsetInBytes;
	private final int extraSettingsSizeInBytes;

	public BufferMapperSupport(IGroupGenerator groupGenerator)
	{
		this(groupGenerator, DEFAULT_SETTINGS_BUFFER_PADDING_BLOCK_SIZE);
	}

	public BufferMapperSupport(IGroupGenerator groupGenerator, int settingsBuffPaddingInBytes)
	{
		this(groupGenerator, settingsBuffPaddingInBytes, 0, 0);
	}

	public BufferMapperSupport(IGroupGenerator groupGenerator, int settingsBuffPaddingInBytes, int extraSettingsOffsetInBytes,
		int extraSettingsSizeInBytes)
	{
		this.groupGenerator = groupGenerator;
		this.mappingGroups = groupGenerator.getMappingGroups();
		this.settingsGroups = groupGenerator.getSettingsGroups();
		this.settingsBuffPaddingInBytes = settingsBuffPaddingInBytes;
		this.extraSettingsOffsetInBytes = extraSettingsOffsetInBytes;
		this.extraSettingsSizeInBytes = extraSettingsSizeInBytes;
		// Set default values with a single timeslot.
		this.initializeWithDefaultValues(1);
	}

	/**
	 * Update the groups
	 */
	@Override
	public void updateGroups()
	{
		// Asks the generator to re-read its sources, then takes the new group lists.
		groupGenerator.updateMapping();
		this.mappingGroups = groupGenerator.getMappingGroups();
		this.settingsGroups = groupGenerator.getSettingsGroups();
		// Dropping the mapper forces a rebuild against the new groups, even if the timeslot count
		// matches. The rebuilt mapper has one timeslot, whatever count was in use before.
		this.bufferMapper = null;
		// Set default values with a single timeslot.
		this.initializeWithDefaultValues(1);
	}

	@Override
	public final void initializeWithDefaultValues(int timeslotCount)
	{
		// Keeps the current mapper and resets it to defaults when the count matches, for example 1
		// then 1. For 1 then 4 it allocates a new BufferMapper sized for four timeslots.
		if (bufferMapper != null && bufferMapper.getTimeslotCount() == timeslotCount)
		{
			bufferMapper.initializeWithDefaultValues();
		} else
		{
			bufferMapper = new BufferMapper(mappingGroups, settingsGroups, timeslotCount, settingsBuffPaddingInBytes,
				extraSettingsOffsetInBytes, extraSettingsSizeInBytes);
		}
	}

	@Override
	public void initializeWithDefaultValues()
	{
		// The no-argument reset is blocked on purpose, because resetting must always say which
		// timeslot count to use.
		throw new HALInternalException("Call of this method is forbidden; use initializeWithDefaultValues(int) instead.");
	}

	@Override
	public int getSettingsSize()
	{
		return bufferMapper.getSettingsSize();
	}

	@Override
	public int getExtraSettingsSize()
	{
		return bufferMapper.getExtraSettingsSize();
	}

	@Override
	public int getExtraSettingsOffset()
	{
		return bufferMapper.getExtraSettingsOffset();
	}

	@Override
	public int getTimeslotCount()
	{
		return bufferMapper.getTimeslotCount();
	}

	@Override
	public int countParam(String pattern)
	{
		return bufferMapper.countParam(pattern);
	}

	@Override
	public int getParamSizeInBit(String paramName)
	{
		return bufferMapper.getParamSizeInBit(paramName);
	}

	@Override
	public SettingType getParamType(String paramName)
	{
		return bufferMapper.getParamType(paramName);
	}

	@Override
	public void setSignedValue(String paramName, int numIteration, int value)
	{
		bufferMapper.setSignedValue(paramName, numIteration, value);
	}

	@Override
	public int getSignedParam(String paramName, int numIteration)
	{
		return bufferMapper.getSignedParam(paramName, numIteration);
	}

	@Override
	public void setUnsignedValue(String paramName, int numIteration, int value)
	{
		bufferMapper.setUnsignedValue(paramName, numIteration, value);
	}

	@Override
	public int getUnsignedParam(String paramName, int numIteration)
	{
		return bufferMapper.getUnsignedParam(paramName, numIteration);
	}

	@Override
	public void setFloatValue(String paramName, int numIteration, float value)
	{
		bufferMapper.setFloatValue(paramName, numIteration, value);
	}

	@Override
	public void setBoolean(String key, int numIteration, boolean value)
	{
		bufferMapper.setBoolean(key, numIteration, value);
	}

	@Override
	public void setFloatArray(String key, double[] values)
	{
		bufferMapper.setFloatArray(key, values);
	}

	@Override
	public void setUnsignedArray(String key, int[] values)
	{
		bufferMapper.setUnsignedArray(key, values);
	}

	@Override
	public void setSignedArray(String key, int[] values)
	{
		bufferMapper.setSignedArray(key, values);
	}

	@Override
	public void exportSettingsInTxtFormat(File file, String... excludedParamsGroups) throws IOException
	{
		bufferMapper.exportSettingsInTxtFormat(file, excludedParamsGroups);
	}

	@Override
	public void exportSettingsInTxtFormatOld(File file, String... excludedParamsGroups) throws IOException
	{
		bufferMapper.exportSettingsInTxtFormatOld(file, excludedParamsGroups);
	}

	@Override
	public void exportSettingsInBinaryFile(File file) throws IOException
	{
		bufferMapper.exportSettingsInBinaryFile(file);
	}

	@Override
	public ByteBuffer getBuffer()
	{
		return bufferMapper.getBuffer();
	}

	@Override
	public int round(double value, double granularity)
	{
		return bufferMapper.round(value, granularity);
	}
}

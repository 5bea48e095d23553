/*
 * Lays out the settings buffer from the settings-file groups (MappingGroup) and the order given by
 * the groups file (SettingsGroup). The constructor places each group, maps every parameter name to
 * its placement, and fills the buffer with defaults. Setters and getters turn a name and an
 * iteration into a word offset and go through BufferIO for the bit field; setters check the
 * value's range first. The exports walk the same placements to write text lines or the raw buffer
 * bytes.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The settings buffer of one timeslot count: the groups one after the other in the groups file's
 * order, each iterations x iteration size bytes, in native byte order, the whole rounded up to the
 * padding block.
 */
public class BufferMapper implements IBufferMapper
{
	/**
	 * Where a group lies in the buffer.
	 */
	private static final class Placement
	{
		/**
		 * Parameter definitions and default bytes of the group.
		 */
		final MappingGroup group;
		/**
		 * Byte offset of the group's first iteration in the buffer.
		 */
		final int offsetInBytes;
		/**
		 * Number of copies of the group, fixed or taken from the timeslot count.
		 */
		final int iterations;

		Placement(MappingGroup group, int offsetInBytes, int iterations)
		{
			this.group = group;
			this.offsetInBytes = offsetInBytes;
			this.iterations = iterations;
		}
	}

	private final Placement[] placements;
	/**
	 * Maps each parameter name to the placement of the group that owns it; it is filled in the
	 * constructor, which rejects a name found in two groups.
	 */
	private final Map<String, Placement> placementByParam = new HashMap<>();
	private final int timeslotCount;
	private final int settingsSize;
	private final int extraSettingsOffset;
	private final int extraSettingsSize;
	private final ByteBuffer buffer;

	public BufferMapper(List<MappingGroup> mappingGroups, SettingsGroup[] settingsGroups, int timeslotCount, int paddingInBytes,
		int extraSettingsOffsetInBytes, int extraSettingsSizeInBytes)
	{
		this.timeslotCount = timeslotCount;
		this.extraSettingsOffset = extraSettingsOffsetInBytes;
		this.extraSettingsSize = extraSettingsSizeInBytes;
		// The group counts must match first; findGroup then fails on any name that the settings
		// file lacks.
		if (mappingGroups.size() != settingsGroups.length)
		{
			throw new HALInternalException("The settings file has " + mappingGroups.size() + " groups, the groups file "
				+ settingsGroups.length);
		}
		placements = new Placement[settingsGroups.length];
		int offset = 0;
		for (int i = 0; i < settingsGroups.length; i++)
		{
			MappingGroup group = findGroup(mappingGroups, settingsGroups[i].getName());
			placements[i] = new Placement(group, offset, settingsGroups[i].getIterationCount(timeslotCount));
			for (Mapping mapping : group.getMappings())
			{
				if (placementByParam.put(mapping.getName(), placements[i]) != null)
				{
					throw new HALInternalException("Parameter " + mapping.getName() + " is in two groups");
				}
			}
			// Groups are packed back to back: 3 iterations of 16 bytes at offset 0 put the next
			// group at 48.
			offset += placements[i].iterations * group.getIterationSizeInBytes();
		}
		if (paddingInBytes > 0)
		{
			// Rounds up to a multiple of the padding: 100 with a padding of 64 gives (100 + 63) /
			// 64 * 64 = 128. A zero or negative padding leaves the size as it is.
			offset = (offset + paddingInBytes - 1) / paddingInBytes * paddingInBytes;
		}
		settingsSize = offset;
		// Every field access uses this byte order.
		buffer = ByteBuffer.allocateDirect(settingsSize).order(ByteOrder.nativeOrder());
		initializeWithDefaultValues();
	}

	private static MappingGroup findGroup(List<MappingGroup> mappingGroups, String name)
	{
		for (MappingGroup group : mappingGroups)
		{
			if (group.getName().equals(name))
			{
				return group;
			}
		}
		throw new HALInternalException("Group " + name + " has no parameter in the settings file");
	}

	@Override
	public void initializeWithDefaultValues()
	{
		// Zeroes the whole buffer first, so the padding tail after the last group reads 0.
		for (int i = 0; i < settingsSize; i++)
		{
			buffer.put(i, (byte) 0);
		}
		for (Placement placement : placements)
		{
			ByteBuffer defaults = placement.group.getDefaultValues();
			int size = placement.group.getIterationSizeInBytes();
			for (int iteration = 0; iteration < placement.iterations; iteration++)
			{
				for (int i = 0; i < size; i++)
				{
					// Each iteration gets a copy of the group's default bytes, read by absolute
					// index so the defaults buffer's position stays put.
					buffer.put(placement.offsetInBytes + iteration * size + i, defaults.get(i));
				}
			}
		}
	}

	@Override
	public int getSettingsSize()
	{
		return settingsSize;
	}

	@Override
	public int getExtraSettingsSize()
	{
		return extraSettingsSize;
	}

	@Override
	public int getExtraSettingsOffset()
	{
		return extraSettingsOffset;
	}

	@Override
	public int getTimeslotCount()
	{
		return timeslotCount;
	}

	@Override
	public int countParam(String pattern)
	{
		// Counts names equal to the pattern or the pattern followed by digits: for gain, the names
		// gain, gain0 and gain12 match but gainX does not. Quoting makes regex characters in the
		// pattern literal.
		Pattern regex = Pattern.compile(Pattern.quote(pattern) + "\\d*");
		int count = 0;
		for (String name : placementByParam.keySet())
		{
			if (regex.matcher(name).matches())
			{
				count++;
			}
		}
		return count;
	}

	private Mapping mapping(String paramName)
	{
		Placement placement = placementByParam.get(paramName);
		if (placement == null)
		{
			throw new HALInternalException("Unknown settings parameter " + paramName);
		}
		return placement.group.get(paramName);
	}

	/**
	 * Byte offset of the word holding the parameter at the given iteration.
	 */
	private int wordOffset(String paramName, int numIteration)
	{
		Placement placement = placementByParam.get(paramName);
		Mapping mapping = mapping(paramName);
		// The iteration must lie in 0..iterations-1 of the owning group.
		if (numIteration < 0 || numIteration >= placement.iterations)
		{
			throw new HALInvalidValueException(paramName + " iteration", numIteration);
		}
		// A group at 48 with 16-byte iterations, iteration 2 and a mapping offset of 4 gives 48 +
		// 32 + 4 = 84.
		return placement.offsetInBytes + numIteration * placement.group.getIterationSizeInBytes() + mapping.getOffsetInBytes();
	}

	@Override
	public int getParamSizeInBit(String paramName)
	{
		return mapping(paramName).getNbBits();
	}

	@Override
	public SettingType getParamType(String paramName)
	{
		return mapping(paramName).getType();
	}

	private void put(String paramName, int numIteration, int value)
	{
		Mapping mapping = mapping(paramName);
		BufferIO.putSignedCustom(buffer, wordOffset(paramName, numIteration), mapping.getOffsetInBits(), mapping.getNbBits(), value);
	}

	/**
	 * Accepts -2^(n-1)..2^(n-1)-1 for an n-bit parameter.
	 */
	@Override
	public void setSignedValue(String paramName, int numIteration, int value)
	{
		int nbBits = getParamSizeInBit(paramName);
		// With 8 bits the limit is 128, so the range is -128..127; the long keeps a 32-bit
		// parameter's 2^31 from overflowing.
		long limit = 1L << (nbBits - 1);
		if (value < -limit || value >= limit)
		{
			throw new HALInvalidValueException(paramName, value);
		}
		put(paramName, numIteration, value);
	}

	@Override
	public int getSignedParam(String paramName, int numIteration)
	{
		Mapping mapping = mapping(paramName);
		return BufferIO.getSignedCustom(buffer, wordOffset(paramName, numIteration), mapping.getOffsetInBits(), mapping.getNbBits());
	}

	/**
	 * Accepts 0..2^n-1 for an n-bit parameter; a 32-bit one takes any int as its unsigned bits.
	 */
	@Override
	public void setUnsignedValue(String paramName, int numIteration, int value)
	{
		int nbBits = getParamSizeInBit(paramName);
		// For 12 bits this accepts 0..4095; the long shift avoids overflow, and a 32-bit parameter
		// skips the check.
		if (nbBits < Integer.SIZE && (value < 0 || value >= 1L << nbBits))
		{
			throw new HALInvalidValueException(paramName, value);
		}
		put(paramName, numIteration, value);
	}

	@Override
	public int getUnsignedParam(String paramName, int numIteration)
	{
		Mapping mapping = mapping(paramName);
		return BufferIO.getUnsignedCustom(buffer, wordOffset(paramName, numIteration), mapping.getOffsetInBits(), mapping.getNbBits());
	}

	/**
	 * Stores the IEEE bits, so the parameter must be 32 bits wide.
	 */
	@Override
	public void setFloatValue(String paramName, int numIteration, float value)
	{
		// The parameter must be 32 bits wide, since setFloatValue stores all 32 IEEE bits.
		if (getParamSizeInBit(paramName) != Integer.SIZE)
		{
			throw new HALInternalException("Parameter " + paramName + " is too narrow for a float");
		}
		put(paramName, numIteration, Float.floatToIntBits(value));
	}

	@Override
	public void setBoolean(String key, int numIteration, boolean value)
	{
		// Written as 0 or 1 with no range check.
		put(key, numIteration, value ? 1 : 0);
	}

	@Override
	public void setFloatArray(String key, double[] values)
	{
		// Element i goes to iteration i; an array longer than the group's iterations makes
		// wordOffset throw at the first extra element, after the earlier ones are written.
		for (int i = 0; i < values.length; i++)
		{
			setFloatValue(key, i, (float) values[i]);
		}
	}

	@Override
	public void setUnsignedArray(String key, int[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			setUnsignedValue(key, i, values[i]);
		}
	}

	@Override
	public void setSignedArray(String key, int[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			setSignedValue(key, i, values[i]);
		}
	}

	private String format(Mapping mapping, int numIteration)
	{
		// Reads the raw bits once. Signed values are re-read with sign extension, floats
		// reinterpret the bits, booleans are any nonzero value, and every other type prints as
		// unsigned.
		int bits = getUnsignedParam(mapping.getName(), numIteration);
		switch (mapping.getType())
		{
		case SIGNED:
			return Integer.toString(getSignedParam(mapping.getName(), numIteration));
		case FLOAT:
			return Float.toString(Float.intBitsToFloat(bits));
		case BOOLEAN:
			return Boolean.toString(bits != 0);
		default:
			return Integer.toUnsignedString(bits);
		}
	}

	/**
	 * One line per parameter and iteration, in buffer order, skipping the excluded groups; old
	 * selects {@code name[iteration]=value} lines instead of {@code group;iteration;name;value}.
	 */
	private void exportTxt(File file, boolean old, String[] excludedParamsGroups) throws IOException
	{
		List<String> excluded = Arrays.asList(excludedParamsGroups);
		try (PrintWriter out = new PrintWriter(file, "UTF-8"))
		{
			for (Placement placement : placements)
			{
				// Excluded groups are matched by group name and skipped with all their iterations.
				if (excluded.contains(placement.group.getName()))
				{
					continue;
				}
				for (int iteration = 0; iteration < placement.iterations; iteration++)
				{
					for (Mapping mapping : placement.group.getMappings())
					{
						String value = format(mapping, iteration);
						out.println(old ? mapping.getName() + "[" + iteration + "]=" + value
							: placement.group.getName() + ";" + iteration + ";" + mapping.getName() + ";" + value);
					}
				}
			}
		}
	}

	@Override
	public void exportSettingsInTxtFormat(File file, String... excludedParamsGroups) throws IOException
	{
		exportTxt(file, false, excludedParamsGroups);
	}

	@Override
	public void exportSettingsInTxtFormatOld(File file, String... excludedParamsGroups) throws IOException
	{
		exportTxt(file, true, excludedParamsGroups);
	}

	@Override
	public void exportSettingsInBinaryFile(File file) throws IOException
	{
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
			StandardOpenOption.TRUNCATE_EXISTING))
		{
			// A duplicate cleared to position 0 and full capacity writes the whole buffer without
			// moving the shared buffer's position or limit; the loop repeats because a channel may
			// write fewer bytes than asked.
			ByteBuffer content = buffer.duplicate();
			content.clear();
			while (content.hasRemaining())
			{
				channel.write(content);
			}
		}
	}

	@Override
	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	@Override
	public int round(double value, double granularity)
	{
		// Returns the nearest number of granularity steps: 2.6 with a granularity of 0.5 gives
		// round(5.2) = 5.
		return (int) Math.round(value / granularity);
	}
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one group, in file order, and the default content of one iteration.
 */
public class MappingGroup
{
	private final String name;
	private final Map<String, Mapping> mappings = new LinkedHashMap<>();
	private ByteBuffer defaultValues;

	public MappingGroup(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void add(Mapping mapping)
	{
		if (mappings.putIfAbsent(mapping.getName(), mapping) != null)
		{
			throw new HALInternalException("Parameter " + mapping.getName() + " appears twice in group " + name);
		}
	}

	public Mapping get(String paramName)
	{
		return mappings.get(paramName);
	}

	public Collection<Mapping> getMappings()
	{
		return mappings.values();
	}

	/**
	 * Up to the end of the last 32-bit word a parameter uses.
	 */
	public int getIterationSizeInBytes()
	{
		int size = 0;
		for (Mapping mapping : mappings.values())
		{
			size = Math.max(size, mapping.getOffsetInBytes() + Integer.BYTES);
		}
		return size;
	}

	public ByteBuffer getDefaultValues()
	{
		return defaultValues;
	}

	public void setDefaultValues(ByteBuffer defaultValues)
	{
		this.defaultValues = defaultValues;
	}
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * Where one parameter lies inside an iteration of its group: a bit field of a 32-bit word.
 */
public class Mapping
{
	private final String name;
	private final int offsetInBytes;
	private final int offsetInBits;
	private final int nbBits;
	private final SettingType type;

	public Mapping(String name, int offsetInBytes, int offsetInBits, int nbBits, SettingType type)
	{
		this.name = name;
		this.offsetInBytes = offsetInBytes;
		this.offsetInBits = offsetInBits;
		this.nbBits = nbBits;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public int getOffsetInBytes()
	{
		return offsetInBytes;
	}

	public int getOffsetInBits()
	{
		return offsetInBits;
	}

	public int getNbBits()
	{
		return nbBits;
	}

	public SettingType getType()
	{
		return type;
	}
}

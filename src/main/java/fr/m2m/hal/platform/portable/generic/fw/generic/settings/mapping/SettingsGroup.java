package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * A line of the groups file: a group name and how many times it is repeated in the buffer.
 */
public class SettingsGroup
{
	private final String name;
	private final int iterations;
	private final boolean perTimeslot;

	public SettingsGroup(String name, int iterations, boolean perTimeslot)
	{
		this.name = name;
		this.iterations = iterations;
		this.perTimeslot = perTimeslot;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * A per-timeslot group is repeated once per timeslot; any other group has its fixed count.
	 */
	public int getIterationCount(int timeslotCount)
	{
		return perTimeslot ? timeslotCount : iterations;
	}
}

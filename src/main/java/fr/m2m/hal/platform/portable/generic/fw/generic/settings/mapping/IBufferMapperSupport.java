package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * An IBufferMapper that can re-read its groups and rebuild its buffer for another timeslot count.
 */
public interface IBufferMapperSupport extends IBufferMapper
{
	void updateGroups();

	void initializeWithDefaultValues(int timeslotCount);
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.util.List;

/**
 * Gives the settings groups and their parameter mappings, read from the firmware's files.
 */
public interface IGroupGenerator
{
	void updateMapping();

	List<MappingGroup> getMappingGroups();

	SettingsGroup[] getSettingsGroups();
}

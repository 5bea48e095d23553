package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * How a parameter's bits are read: the type column of the settings CSV file.
 */
public enum SettingType
{
	UNSIGNED, SIGNED, FLOAT, BOOLEAN
}

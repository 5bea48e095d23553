package fr.m2m.hal.access.frame;

/**
 * The identity fields of a frame header.
 */
public interface IHeaderCharacteristics {
	int getFrameId();

	short getSettingsMajorId();

	short getSettingsMinorId();
}

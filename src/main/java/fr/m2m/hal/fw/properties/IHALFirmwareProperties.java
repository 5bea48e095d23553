package fr.m2m.hal.fw.properties;

import fr.m2m.hal.IGeneralPlatformProperties;

/**
 * Properties of one firmware, read from its fw.properties. The as... views throw
 * HALUnsupportedOperationException when the firmware does not have that kind.
 */
public interface IHALFirmwareProperties {
	int getFwVersion();

	int getFwTimestamp();

	int getFrameVersion();

	IGekkoGenericFwGenericProperties asFwGenericProperties();

	IGekkoFwStandardProperties asFwStandardProperties();

	IGekkoFwTFMProperties asFwTFMProperties();

	IGeneralPlatformProperties.IATFMPlatformProperties asFwATFMProperties();
}

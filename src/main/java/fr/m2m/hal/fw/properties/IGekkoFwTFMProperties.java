package fr.m2m.hal.fw.properties;

import fr.m2m.hal.IGeneralPlatformProperties;

public interface IGekkoFwTFMProperties extends IGekkoGenericFwGenericProperties,
		IGeneralPlatformProperties.ITFMPlatformProperties {
	/**
	 * TOF grid points the firmware interpolates in zone A of the image.
	 */
	int getTFMTofCountMax();

	/**
	 * Entries per channel of a firmware TOF table.
	 */
	int getTFMTofFwCountMax();
}

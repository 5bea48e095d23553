package fr.m2m.hal;

/**
 * Properties of the firmware categories that frame decoding needs, resolved on each call.
 */
public interface IGeneralPlatformProperties {

	interface ITFMPlatformProperties {
	}

	interface IATFMPlatformProperties {
	}

	ITFMPlatformProperties getTFMPlatformProperties();

	IATFMPlatformProperties getAtfmPlatformProperties();
}

package fr.m2m.hal.platform;

/**
 * Ultrasound multiplexing of the platform's phased-array channels.
 */
public enum EnumMuxUS {
	NO_MUX
}

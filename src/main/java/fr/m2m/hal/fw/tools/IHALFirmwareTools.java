package fr.m2m.hal.fw.tools;

/**
 * Conversion helpers of one firmware.
 */
public interface IHALFirmwareTools {
}

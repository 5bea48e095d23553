package fr.m2m.hal.fw;

/**
 * The firmware families a platform may hold; the firmware folder of a category is "FW" + name().
 */
public enum EnumFirmwareCategory {
	STANDARD, TFM, TFM_HR, ATFM, AUTOTEST
}

package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

/**
 * Describes the firmwares held in the unit's flash.
 */
public interface IFirmwareAvailableInfo {
	/**
	 * The slot of group holding the firmware of this version and timestamp; categoryIndex is the
	 * slot the category is expected in. Throws HALFlashAccessException when no slot holds it.
	 */
	ISlotInfo getSlot(IDataProvider.FwGroup group, int categoryIndex, int fwVersion, int fwTimestamp);
}

/*
 * Locates a firmware image in the unit's flash by matching both its version and its timestamp,
 * read through the data provider, against the slots of one firmware group. getSlot tries the slot
 * at the category index first, then scans the other slots in ascending order. It returns a small
 * value object that names the group and the slot. When no slot matches, it logs and throws.
 */
package fr.m2m.hal.platform.portable.generic.gen2;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALFlashAccessException;
import fr.m2m.hal.platform.portable.generic.controller.IFirmwareAvailableInfo;
import fr.m2m.hal.platform.portable.generic.controller.ISlotInfo;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

/**
 * Finds a firmware in the unit's flash from its version and timestamp: the slot of the category
 * index is tried first, then every slot of the group.
 */
public class FlashDescriptorGen2 implements IFirmwareAvailableInfo {
	private final IDataProvider dataProvider;

	public FlashDescriptorGen2(IDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	@Override
	public ISlotInfo getSlot(IDataProvider.FwGroup group, int categoryIndex, int fwVersion, int fwTimestamp) {
		int slotCount = dataProvider.getSlotCountMax(group);
		// A negative or out-of-range category index only skips this preferred check. For example,
		// index 0 with three slots, where slot 0 matches, returns slot 0 without reading slots 1
		// and 2.
		if (categoryIndex >= 0 && categoryIndex < slotCount && holds(group, categoryIndex, fwVersion, fwTimestamp)) {
			return slot(group, categoryIndex);
		}
		for (int slot = 0; slot < slotCount; slot++) {
			// Skips the slot already tried, so its flash data is not read twice.
			if (slot != categoryIndex && holds(group, slot, fwVersion, fwTimestamp)) {
				return slot(group, slot);
			}
		}
		LogSettings.printLn("[Flash] No slot of " + group + " holds firmware version " + fwVersion + " timestamp "
				+ fwTimestamp);
		throw new HALFlashAccessException();
	}

	private boolean holds(IDataProvider.FwGroup group, int slot, int fwVersion, int fwTimestamp) {
		return dataProvider.getFlashVersion(group, slot) == fwVersion
				&& dataProvider.getFlashTimestamp(group, slot) == fwTimestamp;
	}

	private static ISlotInfo slot(IDataProvider.FwGroup group, int slotIdx) {
		return new ISlotInfo() {
			@Override
			public IDataProvider.FwGroup getFwGroup() {
				return group;
			}

			@Override
			public int getFwSlotIdx() {
				return slotIdx;
			}
		};
	}
}

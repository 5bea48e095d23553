package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

/**
 * Where a firmware sits in the unit's flash: its group and its slot index in that group.
 */
public interface ISlotInfo {
	IDataProvider.FwGroup getFwGroup();

	int getFwSlotIdx();
}

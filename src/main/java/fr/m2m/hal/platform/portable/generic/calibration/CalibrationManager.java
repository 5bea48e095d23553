/*
 * Exposes only whether the unit's own tables are in use, by delegating to the extended hardware
 * calibration manager.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.calibration.ICalibrationManager;

/**
 * The settings generators' view of the hardware calibration.
 */
public class CalibrationManager implements ICalibrationManager {
	private final IHardwareCalibrationManagerExtended hardwareCalibrationManager;

	public CalibrationManager(IHardwareCalibrationManagerExtended hardwareCalibrationManager) {
		this.hardwareCalibrationManager = hardwareCalibrationManager;
	}

	@Override
	public boolean isCalibrated() {
		// Nothing is cached; each call asks the hardware manager again.
		return hardwareCalibrationManager.isCalibrated();
	}
}

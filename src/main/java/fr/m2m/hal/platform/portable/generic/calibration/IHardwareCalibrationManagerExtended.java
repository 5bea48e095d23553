package fr.m2m.hal.platform.portable.generic.calibration;

public interface IHardwareCalibrationManagerExtended extends IHardwareCalibrationManager {
	/**
	 * True only when the tables come from the unit itself, not from the default tables.
	 */
	boolean isCalibrated();

	/**
	 * Reads the tables again; false when they cannot be read.
	 */
	boolean refresh();
}

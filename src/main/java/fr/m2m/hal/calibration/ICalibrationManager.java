package fr.m2m.hal.calibration;

public interface ICalibrationManager {
	/**
	 * False until the unit holds a calibration; the generators then apply the calibration gain
	 * limits while calibration mode is on.
	 */
	boolean isCalibrated();
}

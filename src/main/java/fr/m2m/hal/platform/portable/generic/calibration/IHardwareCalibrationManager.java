package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * The unit's linearization tables: read once by initialize, applied to the values sent to the
 * unit.
 */
public interface IHardwareCalibrationManager {
	boolean hasBeenInitialized();

	/**
	 * Reads the tables; false when they cannot be read.
	 */
	boolean initialize();

	/**
	 * Throws HALInvalidValueException when a table value lies outside the limits of the setting it
	 * is written to.
	 */
	void checkCalibration(ISettingsGeneratorPortable settingsGenerator);

	double linearizeConvAnalogicGain(int convRChIdx, double analogicGain);

	double linearizeConvHT(int channelIdx, double voltage);

	double linearizePaHT(int channelIdx, double voltage);

	void configureLinearizationSettings(IChunkCalibrationPASetter setter);

	void configureLinearizationSettings(IChunkCalibrationConvSetter setter);
}

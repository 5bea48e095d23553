package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Applies the unit's hardware calibration to the values the generators write: gains and pulse
 * voltages are linearized per channel, and the linearization tables go into the settings.
 */
public interface ISettingsAjuster {
	double linearizeConvAnalogicGain(int convRChIdx, double analogicGain);

	double linearizeConvHT(int channelIdx, double voltage);

	double linearizePaHT(int channelIdx, double voltage);

	void configureLinearizationPASettings(IChunkCalibrationPASetter setter);

	void configureLinearizationConvSettings(IChunkCalibrationConvSetter setterConv);

	IPlatformProperties getProperties();
}

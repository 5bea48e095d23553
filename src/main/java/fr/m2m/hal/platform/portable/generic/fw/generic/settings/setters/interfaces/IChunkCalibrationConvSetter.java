package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Writes the conventional channels' calibration settings.
 */
public interface IChunkCalibrationConvSetter {

	/**
	 * Transducer calibration: gain correction (dB) of a reception channel.
	 */
	void set_staticParam_gain_calibration_conv(int channelIdx, double gain_dB);
}

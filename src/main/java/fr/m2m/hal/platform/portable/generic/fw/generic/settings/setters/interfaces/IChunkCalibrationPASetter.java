package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Writes the phased-array channels' calibration settings.
 */
public interface IChunkCalibrationPASetter {

	/**
	 * Transducer calibration: gain correction (dB) of a reception channel.
	 */
	void set_staticParam_gain_calibration_pa(int channelIdx, double gain_dB);
}

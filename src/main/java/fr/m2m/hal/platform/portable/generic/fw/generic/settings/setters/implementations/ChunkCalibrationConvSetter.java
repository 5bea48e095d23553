/*
 * Rounds a conventional channel's calibration gain with IBufferMapper.round and stores it signed
 * at iteration 0; this is the only write the class makes.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;

/**
 * Writes the conventional channels' calibration; gains in 0.1 dB steps.
 */
public class ChunkCalibrationConvSetter implements IChunkCalibrationConvSetter {

	private final IBufferMapper bufferMapper;

	public ChunkCalibrationConvSetter(IBufferMapper bufferMapper) {
		this.bufferMapper = bufferMapper;
	}

	@Override
	public void set_staticParam_gain_calibration_conv(int channelIdx, double gain_dB) {
		// Channel 0 writes gain_calibration_conv1; 1.5 dB gives 15, and a negative gain stays
		// negative.
		bufferMapper.setSignedValue("gain_calibration_conv" + (channelIdx + 1), 0,
				bufferMapper.round(gain_dB, 0.1));
	}
}

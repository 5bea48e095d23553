/*
 * Rounds a phased-array channel's calibration gain with IBufferMapper.round and stores it signed
 * at iteration 0; this is the only write the class makes.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Writes the phased-array channels' calibration; gains in 0.1 dB steps.
 */
public class ChunkCalibrationPASetter implements IChunkCalibrationPASetter {

	private final IBufferMapper bufferMapper;

	public ChunkCalibrationPASetter(IBufferMapper bufferMapper) {
		this.bufferMapper = bufferMapper;
	}

	@Override
	public void set_staticParam_gain_calibration_pa(int channelIdx, double gain_dB) {
		// Channel 0 writes gain_calibration_pa1; 1.5 dB gives 15, and a negative gain stays
		// negative.
		bufferMapper.setSignedValue("gain_calibration_pa" + (channelIdx + 1), 0,
				bufferMapper.round(gain_dB, 0.1));
	}
}

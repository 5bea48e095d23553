package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;

/**
 * Writes the coder inputs and the coder simulation; coder i's parameters are suffixed i + 1.
 */
public class ChunkCoderSetter implements IChunkCoderSetter {

	private final IBufferMapper bufferMapper;

	public ChunkCoderSetter(IBufferMapper bufferMapper) {
		this.bufferMapper = bufferMapper;
	}

	@Override
	public void set_staticParam_coder(int coderIdx, int type, double resolution) {
		bufferMapper.setUnsignedValue("coder_type" + (coderIdx + 1), 0, type);
		bufferMapper.setFloatValue("coder_resolution" + (coderIdx + 1), 0, (float) resolution);
	}

	/**
	 * A positive frequency enables the simulation with a divider of the 100 MHz clock; otherwise
	 * it is disabled.
	 */
	@Override
	public void set_staticParam_coder_simu(int coderIdx, double frequency_Hz) {
		final boolean enabled = frequency_Hz > 0;
		bufferMapper.setBoolean("coder_simu_e", 0, enabled);
		bufferMapper.setUnsignedValue("coder_simu_idx", 0, coderIdx);
		bufferMapper.setUnsignedValue("coder_simu_divider", 0, enabled ? bufferMapper.round(1e8 / frequency_Hz, 1) : 0);
	}
}

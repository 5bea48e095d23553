/*
 * Writes signal-gate settings for one timeslot and one gate through a single helper, so every
 * parameter is unsigned and named with the gate's 1-based suffix. Values are written as given,
 * except the mode, which packs the enabled and synchronized flags into bits 0 and 1.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;

/**
 * Writes the signal gates of a timeslot; gate i's parameters are suffixed i + 1.
 */
public class ChunkGateSignalSetter implements IChunkGateSignalSetter {

	/**
	 * w_mode bits.
	 */
	private static final int MODE_ENABLED = 1;
	private static final int MODE_SYNCHRONIZED = 1 << 1;

	private final IBufferMapper bufferMapper;

	public ChunkGateSignalSetter(IBufferMapper bufferMapper) {
		this.bufferMapper = bufferMapper;
	}

	/**
	 * Gate 2 writes, for example, w_width3 at the timeslot's iteration.
	 */
	private void set(String name, int timeslotIdx, int gateIdx, int value) {
		bufferMapper.setUnsignedValue(name + (gateIdx + 1), timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_w_id(int timeslotIdx, int gateIdx, int gateId) {
		set("w_id", timeslotIdx, gateIdx, gateId);
	}

	/**
	 * Enabled and synchronized give 3, enabled alone gives 1, and neither gives 0.
	 */
	@Override
	public void set_dynamicParam_w_mode(int timeslotIdx, int gateIdx, boolean enabled, boolean synchronized_) {
		set("w_mode", timeslotIdx, gateIdx, (enabled ? MODE_ENABLED : 0) | (synchronized_ ? MODE_SYNCHRONIZED : 0));
	}

	@Override
	public void set_dynamicParam_w_dec_factor(int timeslotIdx, int gateIdx, int decimationFactor) {
		set("w_dec_factor", timeslotIdx, gateIdx, decimationFactor);
	}

	@Override
	public void set_dynamicParam_w_start_depth(int timeslotIdx, int gateIdx, int startSample) {
		set("w_start_depth", timeslotIdx, gateIdx, startSample);
	}

	@Override
	public void set_dynamicParam_w_width(int timeslotIdx, int gateIdx, int sampleCount) {
		set("w_width", timeslotIdx, gateIdx, sampleCount);
	}

	/**
	 * w_result_width is a parameter of its own; this class derives none of w_width, w_dec_factor
	 * and w_result_width from the others.
	 */
	@Override
	public void set_dynamicParam_w_result_width(int timeslotIdx, int gateIdx, int sampleCount) {
		set("w_result_width", timeslotIdx, gateIdx, sampleCount);
	}
}

/*
 * Writes three gate-stream settings as raw unsigned values through the IBufferMapper: the frame
 * size once at iteration 0, then the gate count and the lossless gate mask per timeslot. Nothing
 * is converted or range-checked here, so the caller must pass values already in buffer form.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;

/**
 * Writes which gates of a timeslot the frame streams, and the frame size the stream holds.
 */
public class ChunkGateGeneralSetter implements IChunkGateGeneralSetter {

	private final IBufferMapper bufferMapper;

	public ChunkGateGeneralSetter(IBufferMapper bufferMapper) {
		this.bufferMapper = bufferMapper;
	}

	@Override
	public void set_staticParam_saturation_frame_size(int frameSizeInBytes) {
		bufferMapper.setUnsignedValue("saturation_frame_size", 0, frameSizeInBytes);
	}

	@Override
	public void set_dynamicParam_gate_number_stream(int timeslotIdx, int gateCount) {
		bufferMapper.setUnsignedValue("gate_number_stream", timeslotIdx, gateCount);
	}

	@Override
	public void set_dynamicParam_fb_lossless_gate_select(int timeslotIdx, int gateMask) {
		bufferMapper.setUnsignedValue("fb_lossless_gate_select", timeslotIdx, gateMask);
	}
}

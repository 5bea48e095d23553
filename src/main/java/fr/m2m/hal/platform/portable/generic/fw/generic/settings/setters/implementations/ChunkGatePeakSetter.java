/*
 * Encodes peak-gate settings for one timeslot and one gate into buffer parameters named with the
 * gate's 1-based suffix. Most values are written unchanged as unsigned, while the thresholds are
 * written signed. The mode packs three flags and two enum codes into one word, following the
 * hg_gate_mode bit layout.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;

/**
 * Writes the peak gates of a timeslot; gate i's parameters are suffixed i + 1.
 */
public class ChunkGatePeakSetter implements IChunkGatePeakSetter {

	private final IBufferMapper bufferMapper;

	public ChunkGatePeakSetter(IBufferMapper bufferMapper) {
		this.bufferMapper = bufferMapper;
	}

	/**
	 * Gate 0 maps to suffix 1, as in hg_gate_width1.
	 */
	private String name(String name, int gateIdx) {
		return name + (gateIdx + 1);
	}

	/**
	 * hg_gate_mode bits: 0 enabled, 1 synchronized, 2 hold last peak, 3-4 threshold type
	 * (0 positive, 1 negative, 2 absolute), 5-7 detection (0 max, 1 max after threshold crossing,
	 * 2 first, 3 first threshold crossing, 4 last).
	 */
	@Override
	public void set_dynamicParam_hg_gate_mode(int timeslotIdx, int gateIdx, boolean synchronized_,
			boolean holdLastPeak, TypeSeuil thresholdType, TypeDetection detectionType,
			boolean enabled) {
		final int threshold;
		switch (thresholdType) {
		case POSITIF:
			threshold = 0;
			break;
		case NEGATIF:
			threshold = 1;
			break;
		// Any threshold type other than POSITIF or NEGATIF gets code 2; a null type throws
		// NullPointerException from the switch.
		default:
			threshold = 2;
			break;
		}
		final int detection;
		switch (detectionType) {
		case ECHOMAX:
			detection = 0;
			break;
		case ECHOMAXTHRESHOLDCROSSING:
			detection = 1;
			break;
		case FIRSTECHO:
			detection = 2;
			break;
		case FIRSTECHOTHRESHOLDCROSSING:
			detection = 3;
			break;
		default:
			// Every detection type not listed above falls to code 4.
			detection = 4;
			break;
		}
		// Enabled, synchronized, no hold, NEGATIF and FIRSTECHO give 1 | 2 | 1<<3 | 2<<5 = 75.
		final int mode = (enabled ? 1 : 0) | (synchronized_ ? 1 << 1 : 0) | (holdLastPeak ? 1 << 2 : 0) | threshold << 3
				| detection << 5;
		bufferMapper.setUnsignedValue(name("hg_gate_mode", gateIdx), timeslotIdx, mode);
	}

	@Override
	public void set_dynamicParam_hg_gate_id(int timeslotIdx, int gateIdx, int gateId) {
		bufferMapper.setUnsignedValue(name("hg_gate_id", gateIdx), timeslotIdx, gateId);
	}

	@Override
	public void set_dynamicParam_hg_gate_sync_src(int timeslotIdx, int gateIdx, int srcGateIdx) {
		// srcGateIdx is written as given, without the plus one that gateIdx gets in the name.
		bufferMapper.setUnsignedValue(name("hg_gate_sync_src", gateIdx), timeslotIdx, srcGateIdx);
	}

	@Override
	public void set_dynamicParam_hg_gate_start_depth(int timeslotIdx, int gateIdx, int startSample) {
		bufferMapper.setUnsignedValue(name("hg_gate_start_depth", gateIdx), timeslotIdx, startSample);
	}

	@Override
	public void set_dynamicParam_hg_gate_width(int timeslotIdx, int gateIdx, int sampleCount) {
		bufferMapper.setUnsignedValue(name("hg_gate_width", gateIdx), timeslotIdx, sampleCount);
	}

	@Override
	public void set_dynamicParam_hg_gate_threshold_low(int timeslotIdx, int gateIdx, int threshold) {
		// The thresholds go through setSignedValue, so negative levels are kept, unlike the other
		// gate parameters.
		bufferMapper.setSignedValue(name("hg_gate_threshold_low", gateIdx), timeslotIdx, threshold);
	}

	@Override
	public void set_dynamicParam_hg_gate_threshold_high(int timeslotIdx, int gateIdx, int threshold) {
		bufferMapper.setSignedValue(name("hg_gate_threshold_high", gateIdx), timeslotIdx, threshold);
	}
}

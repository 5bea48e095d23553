package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Writes the peak gates of a timeslot. Depths and widths are in samples, thresholds in amplitude
 * units.
 */
public interface IChunkGatePeakSetter {

	/**
	 * Sign of the signal the threshold applies to.
	 */
	enum TypeSeuil {
		POSITIF, NEGATIF, ABSOLUE
	}

	/**
	 * Which echo of the gate is the peak.
	 */
	enum TypeDetection {
		ECHOMAX, ECHOMAXTHRESHOLDCROSSING, FIRSTECHO, FIRSTECHOTHRESHOLDCROSSING, LASTECHO
	}

	void set_dynamicParam_hg_gate_mode(int timeslotIdx, int gateIdx, boolean synchronized_, boolean holdLastPeak,
			TypeSeuil thresholdType, TypeDetection detectionType, boolean enabled);

	void set_dynamicParam_hg_gate_id(int timeslotIdx, int gateIdx, int gateId);

	void set_dynamicParam_hg_gate_sync_src(int timeslotIdx, int gateIdx, int srcGateIdx);

	void set_dynamicParam_hg_gate_start_depth(int timeslotIdx, int gateIdx, int startSample);

	void set_dynamicParam_hg_gate_width(int timeslotIdx, int gateIdx, int sampleCount);

	void set_dynamicParam_hg_gate_threshold_low(int timeslotIdx, int gateIdx, int threshold);

	void set_dynamicParam_hg_gate_threshold_high(int timeslotIdx, int gateIdx, int threshold);
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Writes the signal (A-scan) gates of a timeslot. Depths and widths are in samples.
 */
public interface IChunkGateSignalSetter {

	void set_dynamicParam_w_id(int timeslotIdx, int gateIdx, int gateId);

	void set_dynamicParam_w_mode(int timeslotIdx, int gateIdx, boolean enabled, boolean synchronized_);

	void set_dynamicParam_w_dec_factor(int timeslotIdx, int gateIdx, int decimationFactor);

	void set_dynamicParam_w_start_depth(int timeslotIdx, int gateIdx, int startSample);

	void set_dynamicParam_w_width(int timeslotIdx, int gateIdx, int sampleCount);

	void set_dynamicParam_w_result_width(int timeslotIdx, int gateIdx, int sampleCount);
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Writes what the frame streams of a timeslot's gates: how many, and which.
 */
public interface IChunkGateGeneralSetter {

	/**
	 * The stream saturates when a whole frame of this size no longer fits.
	 */
	void set_staticParam_saturation_frame_size(int frameSizeInBytes);

	void set_dynamicParam_gate_number_stream(int timeslotIdx, int gateCount);

	/**
	 * Bit i selects signal gate i; peak gate j is bit j + the firmware's signal gate count max.
	 */
	void set_dynamicParam_fb_lossless_gate_select(int timeslotIdx, int gateMask);
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Writes the acquisition trigger settings.
 */
public interface IChunkTriggerSetter {

	/**
	 * The internal clock at frequency_Hz, or, on coder, one acquisition every coderStep increments
	 * of coder coderIdx.
	 */
	void set_staticParam_trigger(boolean onCoder, double frequency_Hz, int coderIdx, int coderStep);
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Chooses the path the sum channel digitizes.
 */
public interface IChunkSumMuxSetter {

	/**
	 * The phased-array sum, or conventional reception channel 1 to 4 (channel index 0 to 3).
	 */
	enum Voie_remontee {
		PA, CONV1, CONV2, CONV3, CONV4
	}

	void set_dynamicParam_sum_mux_pc(int timeslotIdx, Voie_remontee path);
}

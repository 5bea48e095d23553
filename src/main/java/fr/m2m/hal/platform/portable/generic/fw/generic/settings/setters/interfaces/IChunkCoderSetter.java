package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Writes the coder (encoder) inputs' settings and the coder simulation.
 */
public interface IChunkCoderSetter {

	/**
	 * type: 0 disabled, 1 quadrature, 2 clock and direction; resolution in increments per mm.
	 */
	void set_staticParam_coder(int coderIdx, int type, double resolution);

	/**
	 * The unit advances coder coderIdx by itself at frequency_Hz increments per second; 0 stops it.
	 */
	void set_staticParam_coder_simu(int coderIdx, double frequency_Hz);
}

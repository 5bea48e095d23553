package fr.m2m.hal.fw.tools.tfm;

public interface ITFMDigitalGains {
	/**
	 * Linear factor applied to the TFM image data.
	 */
	double getScaleAdjustGain();
}

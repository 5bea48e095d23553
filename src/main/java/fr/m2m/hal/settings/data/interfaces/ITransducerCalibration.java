package fr.m2m.hal.settings.data.interfaces;

/**
 * Gain correction (dB) of one of the unit's channels, phased-array or conventional.
 */
public interface ITransducerCalibration {

	boolean isPhasedArray();

	int getChannel();

	double getGain();
}

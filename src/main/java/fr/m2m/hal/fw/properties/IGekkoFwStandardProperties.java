package fr.m2m.hal.fw.properties;

/**
 * Amplitude range of the phased-array sum, used for peak recordings.
 */
public interface IGekkoFwStandardProperties extends IGekkoGenericFwGenericProperties {
	double getPASumAmplitudeMinValue();

	double getPASumAmplitudeMaxValue();

	double getPASumAmplitudeRefValue();
}

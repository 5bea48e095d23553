package fr.m2m.hal.platform;

/**
 * Time-to-sample conversions of a platform. Frequencies in MHz, times in microseconds.
 */
public interface IPlatformTools {
	int computeDigitSampleCount(double samplingFrequency, double samplingDepth);

	int computeGateSampleCount(double samplingFrequency, double gateLength, int decimation);
}

package fr.m2m.hal.platform;

/**
 * Sample counts are rounded up so the whole duration is covered; a duration within 1e-9 sample of
 * a whole count is not rounded up.
 */
public class PlatformTools implements IPlatformTools {

	@Override
	public int computeDigitSampleCount(double samplingFrequency, double samplingDepth) {
		return ceil(samplingDepth * samplingFrequency);
	}

	@Override
	public int computeGateSampleCount(double samplingFrequency, double gateLength, int decimation) {
		return ceil(gateLength * samplingFrequency / decimation);
	}

	private static int ceil(double samples) {
		return (int) Math.max(0, Math.ceil(samples - 1e-9));
	}
}

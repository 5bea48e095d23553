package fr.m2m.hal.platform.portable.generic;

/**
 * Integer FIR coefficients with the multiplier they were scaled by, and the low band edge actually
 * used (Hz from FIRComputerGen2); the high edge is not kept, no caller reads it.
 */
public class FIRCoeff {
	private final int[] coeff;
	private final int firMultCoeff;
	private final double freqMin;

	public FIRCoeff(int[] coeff, int mult, double freqMin, double freqMax) {
		this.coeff = coeff;
		this.firMultCoeff = mult;
		this.freqMin = freqMin;
	}

	public int[] getCoeff() {
		return coeff;
	}

	public int getFirMultCoeff() {
		return firMultCoeff;
	}

	public double getFreqMin() {
		return freqMin;
	}
}

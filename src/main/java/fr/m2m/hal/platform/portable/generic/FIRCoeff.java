package fr.m2m.hal.platform.portable.generic;

/**
 * Integer FIR coefficients with the multiplier they were scaled by, and the band edges actually
 * used (Hz from FIRComputerGen2).
 */
public class FIRCoeff {
	private final int[] coeff;
	private final int firMultCoeff;
	private final double freqMin;
	private final double freqMax;

	public FIRCoeff(int[] coeff, int mult, double freqMin, double freqMax) {
		this.coeff = coeff;
		this.firMultCoeff = mult;
		this.freqMin = freqMin;
		this.freqMax = freqMax;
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

/*
 * Holds the simulated coder's index and its frequency; both stay at 0 until set.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ICoderSimu;

public class CoderSimu implements ICoderSimu {

	public int coderIdx;
	public double frequency;

	@Override
	public int getCoderIdx() {
		return coderIdx;
	}

	@Override
	public double getFrequency() {
		return frequency;
	}
}

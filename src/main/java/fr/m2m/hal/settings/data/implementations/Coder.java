/*
 * Describes the coder inputs as two parallel arrays indexed by coder. The count comes from types
 * alone, so resolutions needs at least as many entries.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ICoder;

/**
 * One entry per coder in both arrays.
 */
public class Coder implements ICoder {

	public ECoderType[] types = {};
	public double[] resolutions = {};

	@Override
	public int getCoderCount() {
		return types.length;
	}

	@Override
	public ECoderType getType(int coderIdx) {
		return types[coderIdx];
	}

	@Override
	public double getResolution(int coderIdx) {
		return resolutions[coderIdx];
	}
}

/*
 * Holds mutable trigger settings: the source starts as INTERNAL, and frequency, coder index and
 * coder step stay at 0 until set. The getters return the fields.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.IAcquisitionTrigger;

public class AcquisitionTrigger implements IAcquisitionTrigger {

	public ETriggerSource source = ETriggerSource.INTERNAL;
	public double frequency;
	public int coderIdx;
	public int coderStep;

	@Override
	public ETriggerSource getSource() {
		return source;
	}

	@Override
	public double getFrequency() {
		return frequency;
	}

	@Override
	public int getCoderIdx() {
		return coderIdx;
	}

	@Override
	public int getCoderStep() {
		return coderStep;
	}
}

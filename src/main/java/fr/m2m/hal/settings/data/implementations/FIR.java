/*
 * Holds one FIR setting: a mode and two band edges. The no-argument form leaves the mode at
 * FIR_OFF with both frequencies at 0; the other form sets all three as given.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.IFIR;

public class FIR implements IFIR {

	public EFIRMode mode = EFIRMode.FIR_OFF;
	public double minFrequency;
	public double maxFrequency;

	public FIR() {
	}

	public FIR(EFIRMode mode, double minFrequency, double maxFrequency) {
		this.mode = mode;
		this.minFrequency = minFrequency;
		this.maxFrequency = maxFrequency;
	}

	@Override
	public EFIRMode getFIRMode() {
		return mode;
	}

	@Override
	public double getMinFrequency() {
		return minFrequency;
	}

	@Override
	public double getMaxFrequency() {
		return maxFrequency;
	}
}

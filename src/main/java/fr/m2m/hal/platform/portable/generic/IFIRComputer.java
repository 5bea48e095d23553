package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.settings.data.interfaces.IFIR;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

public interface IFIRComputer {
	/**
	 * The coefficients for the reception and filter settings, or null when no filter applies.
	 */
	FIRCoeff computeFIR(ITransducerReception transducerR, IFIR fir);
}

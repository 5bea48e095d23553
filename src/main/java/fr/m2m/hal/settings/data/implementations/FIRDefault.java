package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.EFIRMode;

/**
 * The platform's default band (FIR_DEFAULT ignores the frequencies).
 */
public class FIRDefault extends FIR {

	public FIRDefault() {
		super(EFIRMode.FIR_DEFAULT, 0., 0.);
	}
}

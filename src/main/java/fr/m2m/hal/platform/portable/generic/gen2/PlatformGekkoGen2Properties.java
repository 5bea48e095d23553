/*
 * Reads the gen2 FIR frequency limits for PA and mono modes as doubles. Each getter is a single
 * inherited getDouble lookup under its own fixed key.
 */
package fr.m2m.hal.platform.portable.generic.gen2;

import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen2;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;

public class PlatformGekkoGen2Properties extends PlatformGekkoGenericProperties implements IPlatformGenericPropertiesGen2 {
	@Override
	public double getPaFIRFreqMin() {
		return getDouble("paFIRFreqMin");
	}

	@Override
	public double getPaFIRFreqMax() {
		return getDouble("paFIRFreqMax");
	}

	@Override
	public double getMonoFIRFreqMin() {
		return getDouble("monoFIRFreqMin");
	}

	@Override
	public double getMonoFIRFreqMax() {
		return getDouble("monoFIRFreqMax");
	}
}

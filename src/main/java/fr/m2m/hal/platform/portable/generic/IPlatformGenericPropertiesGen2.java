package fr.m2m.hal.platform.portable.generic;

/**
 * Platform limits of the FIR band (MHz) that fill the open side of a filter, for phased-array and
 * mono reception.
 */
public interface IPlatformGenericPropertiesGen2 {
	double getPaFIRFreqMin();

	double getPaFIRFreqMax();

	double getMonoFIRFreqMin();

	double getMonoFIRFreqMax();
}

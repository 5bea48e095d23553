package fr.m2m.hal.settings.data.interfaces;

/**
 * FIR filter of a salvo; frequencies in MHz.
 */
public interface IFIR {

	EFIRMode getFIRMode();

	double getMinFrequency();

	double getMaxFrequency();
}

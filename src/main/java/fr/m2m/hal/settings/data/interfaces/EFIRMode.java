package fr.m2m.hal.settings.data.interfaces;

/**
 * FIR filter mode of a salvo. The open side of a low-pass or high-pass band, and both sides of
 * the default band, come from the platform's limits.
 */
public enum EFIRMode {
	FIR_OFF, FIR_DEFAULT, FIR_LOWPASS, FIR_HIGHPASS, FIR_BANDPASS
}

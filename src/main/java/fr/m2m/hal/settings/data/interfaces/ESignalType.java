package fr.m2m.hal.settings.data.interfaces;

/**
 * Signal of a classic salvo: raw RF, or its envelope computed by the unit.
 */
public enum ESignalType {
	RF, ENVELOPE
}

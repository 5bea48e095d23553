/*
 * Partial change setting one salvo's pulse width (ns) and pulse voltage (V).
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsTransducerEmission extends IPartialSettingsSalvo {

	double getPulseWidth();

	double getPulseTension();
}

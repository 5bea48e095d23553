/*
 * Partial change setting the sampling delay (microseconds) of one salvo.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsSampling extends IPartialSettingsSalvo {

	double getSamplingDelay();
}

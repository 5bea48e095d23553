/*
 * Partial change setting the PRF of the salvo named by its index.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsPRF extends IPartialSettingsSalvo {

	double getPRF();
}

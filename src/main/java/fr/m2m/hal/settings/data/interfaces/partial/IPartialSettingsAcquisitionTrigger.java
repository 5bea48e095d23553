/*
 * Partial change replacing the acquisition trigger and the coder setup, tied to no particular
 * salvo.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.IAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.ICoder;

public interface IPartialSettingsAcquisitionTrigger extends IPartialSettingsGeneratorData {

	IAcquisitionTrigger getTrigger();

	ICoder getCoder();
}

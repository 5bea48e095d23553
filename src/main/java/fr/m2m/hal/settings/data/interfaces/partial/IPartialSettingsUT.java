package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.IFIR;

/**
 * Ultrasound settings of a salvo: its pulse and PRF, plus its FIR and averaging.
 */
public interface IPartialSettingsUT extends IPartialSettingsTransducerEmission, IPartialSettingsPRF {

	IFIR getFIR();

	EAverageMode getAverageMode();
}

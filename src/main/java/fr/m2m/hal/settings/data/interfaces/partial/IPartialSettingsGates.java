package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.IGate;

import java.util.List;

/**
 * The new gate list of a classic salvo (it changes the frame layout).
 */
public interface IPartialSettingsGates extends IPartialSettingsSalvo {

	List<IGate> getGates();
}

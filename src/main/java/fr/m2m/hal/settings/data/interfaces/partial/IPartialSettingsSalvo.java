package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * A change to one salvo, named by its index in the settings' salvo list.
 */
public interface IPartialSettingsSalvo extends IPartialSettingsGeneratorData {

	int getSalvoIdx();
}

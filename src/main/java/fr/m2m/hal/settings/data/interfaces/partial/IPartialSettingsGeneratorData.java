package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * A change applied on top of the current settings; each kind carries only what it changes.
 */
public interface IPartialSettingsGeneratorData {
}

package fr.m2m.hal.settings.data.interfaces.full;

/**
 * Complete inspection settings handed to a settings generator.
 */
public interface IFullSettingsData {
}

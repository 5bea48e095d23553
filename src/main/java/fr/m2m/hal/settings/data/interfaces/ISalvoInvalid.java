package fr.m2m.hal.settings.data.interfaces;

/**
 * A salvo the unit cannot acquire; it may be described but not configured.
 */
public interface ISalvoInvalid extends ISalvoBase {
}

package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * Which data a TFM salvo streams (it changes the frame layout).
 */
public interface IPartialSettingsDataStreamEnabled extends IPartialSettingsSalvo {

	boolean isFMCEnabled();

	boolean isPixelDataEnabled();
}

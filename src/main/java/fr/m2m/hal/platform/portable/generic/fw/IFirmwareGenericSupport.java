package fr.m2m.hal.platform.portable.generic.fw;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;

/**
 * What the platform needs of one firmware category: its properties, tools and settings generator.
 */
public interface IFirmwareGenericSupport {
	IHALFirmwareProperties getProperties();

	IHALFirmwareTools getFwTools();

	ISettingsGeneratorPortable getSettingsGenerator();
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * Computes the frame layout (block table and sizes) that a settings set produces.
 */
public interface IAcquisitionInformationGenerator {
    IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsDataGeneric settings);
}

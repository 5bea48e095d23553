/*
 * Interface for the generator that holds the full settings, applies partial changes, stamps the
 * buffer with settings ids and sends it, exports it, and reports frame layouts. Its check methods
 * report invalid settings with HALSettingsGeneratorDataInvalidException.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.util.List;

/**
 * Turns settings into the firmware's settings buffer and sends it to the unit.
 */
public interface ISettingsGeneratorPortable {

    /**
     * Null until the first configure.
     */
    IFullSettingsData getCurrentSettings();

    void configure(IFullSettingsData settings);

    void configurePartial(IPartialSettingsGeneratorData partialData);

    /**
     * List form of the single partial update above.
     */
    void configurePartial(List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList);

    /**
     * Stamps the buffer with the settings ids and sends it to the unit.
     */
    void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId);

    void exportSettings(File dstRootFolder);

    /**
     * Takes no settings argument, so it answers for the settings the generator already holds.
     */
    IAcquisitionInformationEx getAcquisitionInformation();

    /**
     * Layout for the full settings passed in, not for the current ones.
     */
    IAcquisitionInformation getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData);

    IAcquisitionInformation getAcquisitionInformation(IPartialSettingsGeneratorData partialSettingsGeneratorData);

    /**
     * List form of the partial layout query above.
     */
    IAcquisitionInformation getAcquisitionInformation(
            List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList);

    /**
     * Re-reads the firmware's mapping files.
     */
    void updateSettingsMapping();

    double getSettingMaxValue(String name);

    double getSettingMinValue(String name);

    boolean settingExists(String name);

    /**
     * Throws HALSettingsGeneratorDataInvalidException when the full settings are invalid.
     */
    void checkFullSettingConfiguration(IFullSettingsData data) throws HALSettingsGeneratorDataInvalidException;

    /**
     * Checks one partial change against the given full settings.
     */
    void checkPartialSettingConfiguration(IFullSettingsData data, IPartialSettingsGeneratorData dataPartial)
            throws HALSettingsGeneratorDataInvalidException;

    /**
     * List form of the partial check above.
     */
    void checkPartialSettingConfiguration(IFullSettingsData data,
            List<? extends IPartialSettingsGeneratorData> dataPartialList) throws HALSettingsGeneratorDataInvalidException;
}

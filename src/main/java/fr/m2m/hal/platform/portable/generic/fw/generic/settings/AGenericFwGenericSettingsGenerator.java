/*
 * configure resets the setter to defaults for a timeslot count that the subclass supplies. It then
 * asks the acquisition information generator for the frame layout and writes the frame size, the
 * block count and a fixed table of 64 block entries. The check methods apply the same 64-block
 * limit without writing the table. Partial checks first merge the partial settings into the full
 * ones through an aggregator. Subclasses reach the shared objects through the protected getters.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.access.frame.IFrameCharacteristics.Block;
import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingType;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Base of the settings generators: holds the settings buffer writer, the properties and the tools,
 * and handles what does not depend on the firmware kind (buffer reset, frame block table, export,
 * mapping queries, checks).
 */
public abstract class AGenericFwGenericSettingsGenerator<S extends IGekkoGenericFwGenericSettingsBufferWriter, FwProperties extends IHALFirmwareProperties, PlatformProperties extends IPlatformProperties>
        implements ISettingsGeneratorPortable {
    /**
     * Iterations of the settings' block group: the most blocks a frame can carry.
     */
    private static final int BLOCK_COUNT_MAX = 64;

    private final IAcquisitionInformationGenerator acquisitionInformationGenerator;
    /**
     * Every set_staticParam call in this class writes into this writer; subclasses reach it
     * through getSetter.
     */
    private final S setter;
    private final FwProperties fwProperties;
    private final PlatformProperties platformProperties;
    protected final IPlatformTools tools;
    private final IDataProvider dataProvider;

    protected AGenericFwGenericSettingsGenerator(IAcquisitionInformationGenerator acquisitionInformationGenerator,
                                                 S setter, FwProperties fwProperties, PlatformProperties platformProperties, IPlatformTools tools,
                                                 IDataProvider dataProvider) {
        this.acquisitionInformationGenerator = acquisitionInformationGenerator;
        this.setter = setter;
        this.fwProperties = fwProperties;
        this.platformProperties = platformProperties;
        this.tools = tools;
        this.dataProvider = dataProvider;
    }

    protected S getSetter() {
        return setter;
    }

    protected FwProperties getFwProperties() {
        return fwProperties;
    }

    protected PlatformProperties getPlatormProperties() {
        return platformProperties;
    }

    protected IAcquisitionInformationGenerator getAcquisitionInformationGenerator() {
        return acquisitionInformationGenerator;
    }

    protected IDataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * Sizes the defaults written by configure.
     */
    protected abstract int getTotalTimeslotCount(IFullSettingsData settings);

    /**
     * Resets every parameter to its default for the settings' timeslot count, then writes the
     * frame's block table.
     */
    @Override
    public void configure(IFullSettingsData settings) {
        // Defaults come first; the block table is written after them so the reset does not
        // overwrite it.
        setter.initializeWithDefaultValues(getTotalTimeslotCount(settings));
        // The settings must be IFullSettingsDataGeneric, or the cast throws ClassCastException.
        initializeBlockInfo(acquisitionInformationGenerator, (IFullSettingsDataGeneric) settings);
    }

    /**
     * Writes the frame size and the block table into the header and block groups; unused entries
     * are zeroed.
     */
    protected void initializeBlockInfo(IAcquisitionInformationGenerator generator, IFullSettingsDataGeneric settings) {
        final IAcquisitionInformationEx information = generator.getAcquisitionInformation(settings);
        // The count is checked before anything is written, so a layout with more than 64 blocks
        // leaves the frame size and block count unchanged.
        final List<Block> blocks = checkBlockCount(information);
        setter.set_staticParam_frame_size(information.getFrameFwSize());
        setter.set_staticParam_block_qty(blocks.size());
        // All 64 entries are written, so entries left from an earlier layout with more blocks are
        // zeroed. Example: 3 blocks fill entries 0 to 2 and zero entries 3 to 63.
        for (int i = 0; i < BLOCK_COUNT_MAX; i++) {
            if (i < blocks.size()) {
                final Block b = blocks.get(i);
                setter.set_staticParam_block(i, b.type(), b.salvoId(), b.dataId(), b.shotCount(), b.offset(), b.size());
            } else {
                setter.set_staticParam_block(i, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    private static List<Block> checkBlockCount(IAcquisitionInformation information) {
        // The information must be an IAcquisitionInformationEx, or the cast throws.
        final List<Block> blocks = ((IAcquisitionInformationEx) information).getBlocks();
        if (blocks.size() > BLOCK_COUNT_MAX) {
            throw new HALSettingsGeneratorDataInvalidException(
                    "Too many frame blocks: " + blocks.size() + " > " + BLOCK_COUNT_MAX);
        }
        return blocks;
    }

    /**
     * Writes HAL_Settings.txt (group;iteration;name;value), HAL_SettingsOld.txt and HAL_Settings.bin.
     */
    @Override
    public void exportSettings(File dstRootFolder) {
        // mkdirs also creates missing parent folders; its result is not checked.
        dstRootFolder.mkdirs();
        try {
            // The files are written in this order; an IOException stops the remaining exports, and
            // files already written stay in place.
            setter.exportSettingsInTxtFormat(new File(dstRootFolder, "HAL_Settings.txt"));
            setter.exportSettingsInTxtFormatOld(new File(dstRootFolder, "HAL_SettingsOld.txt"));
            setter.exportSettingsInBinaryFile(new File(dstRootFolder, "HAL_Settings.bin"));
        } catch (IOException e) {
            throw new HALExportSettingsException("Error during settings export", e);
        }
    }

    @Override
    public void updateSettingsMapping() {
        setter.updateGroups();
    }

    /**
     * Derived from the bit width and the type. Example: SIGNED with 16 bits gives 2^15 - 1 =
     * 32767, an unsigned 8-bit value gives 255, BOOLEAN gives 1 whatever its width.
     */
    @Override
    public double getSettingMaxValue(String name) {
        final int bits = setter.getParamSizeInBit(name);
        switch (setter.getParamType(name)) {
            case BOOLEAN:
                return 1;
            case SIGNED:
                return Math.pow(2, bits - 1) - 1;
            case FLOAT:
                return Float.MAX_VALUE;
            default:
                return Math.pow(2, bits) - 1;
        }
    }

    /**
     * Example: SIGNED with 16 bits gives -32768. FLOAT gives -Float.MAX_VALUE, the most negative
     * float, and every other type gives 0.
     */
    @Override
    public double getSettingMinValue(String name) {
        final SettingType type = setter.getParamType(name);
        if (type == SettingType.SIGNED) {
            return -Math.pow(2, setter.getParamSizeInBit(name) - 1);
        }
        return type == SettingType.FLOAT ? -Float.MAX_VALUE : 0;
    }

    @Override
    public boolean settingExists(String name) {
        return setter.settingExists(name);
    }

    /**
     * Computes the frame layout the settings would give (which rejects salvo kinds the firmware
     * cannot acquire) and checks that it fits the block table.
     */
    @Override
    public void checkFullSettingConfiguration(IFullSettingsData data) throws HALSettingsGeneratorDataInvalidException {
        // Only the block count is checked here; the frame size is not compared with anything.
        checkBlockCount(getAcquisitionInformation(data));
    }

    @Override
    public void checkPartialSettingConfiguration(IFullSettingsData data, IPartialSettingsGeneratorData dataPartial)
            throws HALSettingsGeneratorDataInvalidException {
        // List.of rejects null, so a null partial throws NullPointerException.
        checkPartialSettingConfiguration(data, List.of(dataPartial));
    }

    @Override
    public void checkPartialSettingConfiguration(IFullSettingsData data,
                                                 List<? extends IPartialSettingsGeneratorData> dataPartialList) throws HALSettingsGeneratorDataInvalidException {
        // The partials are applied in list order; with an empty list, the full settings are
        // checked through the aggregator as they are.
        final FullSettingsDataGenericAgregator agregator = new FullSettingsDataGenericAgregator(
                (IFullSettingsDataGeneric) data);
        for (IPartialSettingsGeneratorData partial : dataPartialList) {
            agregator.setPartialSettings(partial);
        }
        // The merged view goes through the same check as a full configuration.
        checkFullSettingConfiguration(agregator);
    }
}

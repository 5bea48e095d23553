/*
 * Assembles the Gen2 unit's TFM firmware support from a firmware folder. It loads fw.properties
 * and builds a settings-buffer writer from the groups.csv and settings.csv mapping. It then wires
 * these, with the platform properties, settings adjuster, data provider, calibration manager and
 * FIR computer, into a Gen2 TFM settings generator. Everything is built once in the constructor,
 * and the three getters return those same instances to callers.
 */
package fr.m2m.hal.platform.portable.generic.gen2;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.GekkoFwTFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.PlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.AcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

/**
 * The TFM firmware of the Gen2 unit, built from its folder: fw.properties, and the settings
 * mapping groups.csv and settings.csv.
 */
public class FwTFMSupportGen2 implements IFirmwareGenericSupport {
	private final GekkoFwTFMProperties properties;
	/**
	 * The same tools instance is handed to the settings generator and returned by getFwTools.
	 */
	private final GekkoGenericFwTFMTools fwTools = new GekkoGenericFwTFMTools();
	private final GekkoGen2FwTFMSettingsGenerator settingsGenerator;

	public FwTFMSupportGen2(File fwRoot, PlatformGekkoGenericProperties platformProperties,
			ISettingsAjuster settingsAjuster, IDataProvider dataProvider, ICalibrationManager calibrationManager,
			IFIRComputer firComputer) {
		// The path is resolved against fwRoot, as are the two mapping files, so each firmware
		// folder supplies its own files.
		properties = new GekkoFwTFMProperties(new File(fwRoot, "fw.properties"));
		IPlatformTools tools = new PlatformTools();
		GroupGenerator groupGenerator = new GroupGenerator(new File(fwRoot, "groups.csv"), new File(fwRoot, "settings.csv"));
		// The writer gets its buffer mapping from the CSV pair through the group generator.
		GenericFwTFMSettingsBufferWriter settingsBufferWriter = new GenericFwTFMSettingsBufferWriter(platformProperties,
				new BufferMapperSupport(groupGenerator));
		// The acquisition information generator is sized with the platform's maximum coder count.
		settingsGenerator = new GekkoGen2FwTFMSettingsGenerator(platformProperties, properties, settingsAjuster, tools,
				fwTools, dataProvider, new AcquisitionInformationGenerator(tools, platformProperties.getCountOfCoderMax()),
				settingsBufferWriter, calibrationManager, firComputer);
	}

	@Override
	public IHALFirmwareProperties getProperties() {
		return properties;
	}

	@Override
	public IHALFirmwareTools getFwTools() {
		return fwTools;
	}

	@Override
	public ISettingsGeneratorPortable getSettingsGenerator() {
		return settingsGenerator;
	}
}

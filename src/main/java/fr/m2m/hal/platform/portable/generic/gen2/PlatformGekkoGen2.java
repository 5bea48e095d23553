/*
 * Defines the Gen2 portable platform by supplying its parts to the generic platform base. The
 * constructor passes the folder name, no ultrasound multiplexer, the Gen2 properties and TFM as
 * the only firmware category. The factory methods create the data provider, flash descriptor, FIR
 * computer, calibration manager and firmware support on request. The firmware support gets the
 * calibration manager and FIR computer through the base's getters rather than building its own.
 */
package fr.m2m.hal.platform.portable.generic.gen2;

import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGeneric;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI;
import fr.m2m.hal.platform.portable.generic.controller.IFirmwareAvailableInfo;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;
import java.util.Collections;

/**
 * The Gen2 portable unit: its data files are in the "Gen2" folder of the HAL root, and its one
 * firmware category is TFM, expected in slot 0 of the applicative flash group.
 */
public class PlatformGekkoGen2 extends PlatformGekkoGeneric<PlatformGekkoGen2Properties> {
	public PlatformGekkoGen2(File halRoot, File tmpRoot, IHCMSystem hcmSystem, boolean useEmulation) {
		super(halRoot, tmpRoot, "Gen2", EnumMuxUS.NO_MUX, useEmulation, new PlatformGekkoGen2Properties(),
				hcmSystem, Collections.singletonList(EnumFirmwareCategory.TFM));
	}

	@Override
	protected IDataProvider createDataProvider() {
		// The data provider is built on the absolute path of the HAL root.
		return new DataProviderAPI(getHalRootFile().getAbsolutePath());
	}

	@Override
	protected IFirmwareAvailableInfo createFlashDescriptor(IDataProvider dataProvider) {
		return new FlashDescriptorGen2(dataProvider);
	}

	@Override
	protected IFIRComputer createFIRComputer() {
		return new FIRComputerGen2(getDataProvider(), getProperties());
	}

	@Override
	protected IHardwareCalibrationManagerExtended createHardwareCalibrationManager(IDataProvider dataProvider,
			IPlatformProperties propertiesHardware) {
		// The default files come from the platform's calibration root and are used only for tables
		// the unit does not hold.
		return new HardwareCalibrationManagerGen2(dataProvider, getDefaultCalibrationRootFile());
	}

	@Override
	protected IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory category, boolean emulation, File fwRoot,
			ISettingsAjuster settingsAdjuster, IDataProvider dataProvider) {
		// The category and emulation arguments are not used: every category gets TFM support,
		// which matches TFM being the only category listed.
		return new FwTFMSupportGen2(fwRoot, getProperties(), settingsAdjuster, dataProvider, getCalibrationManager(),
				getFIRComputer());
	}

	@Override
	protected int getCategoryIndex(EnumFirmwareCategory category) {
		// The index is always 0, so FlashDescriptorGen2 tries slot 0 before scanning the rest of
		// the group.
		return 0;
	}
}

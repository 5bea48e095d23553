package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingType;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSumMuxSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The whole settings buffer of a generic firmware: every chunk setter, the header and block table
 * the firmware reads at fixed places, and the buffer itself.
 */
public interface IGekkoGenericFwGenericSettingsBufferWriter extends IChunkDigitizationConvSetter,
		IChunkDigitizationPASetter, IChunkGateGeneralSetter, IChunkGatePeakSetter, IChunkGateSignalSetter,
		IChunkSumMuxSetter, IChunkTriggerSetter, IChunkCoderSetter, IChunkCalibrationPASetter,
		IChunkCalibrationConvSetter {

	ByteBuffer getBuff();

	/**
	 * Rebuilds the buffer for timeslotCount timeslots, every parameter at its default.
	 */
	void initializeWithDefaultValues(int timeslotCount);

	/**
	 * Re-reads the mapping files.
	 */
	void updateGroups();

	boolean settingExists(String name);

	int getParamSizeInBit(String name);

	SettingType getParamType(String name);

	void exportSettingsInTxtFormat(File file) throws IOException;

	void exportSettingsInTxtFormatOld(File file) throws IOException;

	void exportSettingsInBinaryFile(File file) throws IOException;

	void set_staticParam_settings_id(short majorId, short minorId);

	void set_staticParam_frame_size(int sizeInBytes);

	void set_staticParam_block_qty(int blockCount);

	/**
	 * Entry blockIdx of the frame's block table; offset and size in bytes.
	 */
	void set_staticParam_block(int blockIdx, int type, int salvoId, int dataId, int shotCount, int offset, int size);
}

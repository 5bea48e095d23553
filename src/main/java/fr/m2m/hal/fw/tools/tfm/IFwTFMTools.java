package fr.m2m.hal.fw.tools.tfm;

import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;

import java.io.File;
import java.nio.ByteBuffer;

public interface IFwTFMTools extends IHALFirmwareTools {
	/**
	 * Gains in dB; boost is the emission decimation, pci the phase coherence imaging mode.
	 */
	ITFMDigitalGains computeTFMDigitalGains(double analogGain, double numSum1, double numSum2, boolean boostEnabled,
			boolean pciEnabled);

	/**
	 * Converts the salvo's float TOF tables (microseconds) into the firmware's uint16 tables of
	 * tofFwCountMax entries per channel: emission table then reception table.
	 */
	ByteBuffer convertCivaTofToFWTof(ByteBuffer tof, int channelCountMax, int tofFwCountMax, ISalvoTFM salvo);

	void exportCivaTofToCSV(File file, ByteBuffer tof, ISalvoTFM salvo);

	/**
	 * fwTof is one salvo's firmware tables, as convertCivaTofToFWTof lays them out.
	 */
	void exportFwTofToCSV(File file, ByteBuffer fwTof, int channelCountMax, int tofFwCountMax, ISalvoTFM salvo);
}

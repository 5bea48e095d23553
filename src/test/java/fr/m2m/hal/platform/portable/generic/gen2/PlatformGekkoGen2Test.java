/*
 * Drives PlatformGekkoGen2 over the src/main/hal tree and a temporary folder, checking the
 * firmware lifecycle, settings ids sent with full and partial settings, settings checks, coders
 * and gain calibration. The package-level helpers configured and close are shared with the other
 * platform test classes. Firmware must be selected, then opened, then configured; calls made out
 * of that order throw HALException. The received helper runs a short visualization and reads the
 * settings ids and frame size from the first frame's header. writeUnitTable stores calibration
 * tables through DataProviderAPI, and calibrationLinearization blanks every table again when it
 * ends.
 */
package fr.m2m.hal.platform.portable.generic.gen2;

import static fr.m2m.hal.examples.GekkoGen2Example.settings;
import static org.junit.Assert.*;

import fr.hcm.client.HCMSystem;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALFlashAccessException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.FwGroup;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.SystemInfoId;
import fr.m2m.hal.settings.data.implementations.*;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlatformGekkoGen2Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call builds a new platform over the same resource tree; callers must dispose it,
	 * directly or through close.
	 */
	static PlatformGekkoGen2 platform(File tmp) {
		return new PlatformGekkoGen2(new File("src/main/hal"), tmp, new HCMSystem("test"), true);
	}

	/** The TFM firmware open and configured with the example's settings. */
	static PlatformGekkoGen2 configured(File tmp) {
		PlatformGekkoGen2 p = platform(tmp);
		// This order is required: configure before selectFirmware is refused, as firmwareLifecycle
		// checks.
		p.selectFirmware(EnumFirmwareCategory.TFM);
		p.openFirmware();
		p.configure(settings());
		return p;
	}

	/** Leaves the emulated unit stopped and closed, whatever the test left running. */
	static void close(PlatformGekkoGen2 p) {
		// Stop is called only while started, so close also works after tests that stopped the unit
		// themselves.
		if (p.isStarted()) {
			p.stop();
		}
		// The acquisition file is dropped before the firmware closes, so no recording outlives the
		// test.
		p.deleteAcquisitionFile();
		p.closeFirmware();
		p.dispose();
	}

	/**
	 * Always targets salvo 0; the PRF value is passed through unchanged.
	 */
	private static IPartialSettingsPRF prf(double prf) {
		return new IPartialSettingsPRF() {
			public int getSalvoIdx() {
				return 0;
			}

			public double getPRF() {
				return prf;
			}
		};
	}

	/** Salvo 0's gates: count signal gates without peak detection. */
	private static IPartialSettingsGates gates(int count) {
		List<IGate> gates = new ArrayList<>();
		for (int id = 0; id < count; id++) {
			Gate gate = new Gate();
			gate.id = id;
			// Each gate gets two start and two length values of 1.0 and 5.0, and no peak detection
			// is enabled, which is why salvo 0 reports no peak data after gates(1).
			gate.starts.addAll(Arrays.asList(1.0, 1.0));
			gate.lengths.addAll(Arrays.asList(5.0, 5.0));
			gate.signalEnabled.put(1, true);
			gates.add(gate);
		}
		return new IPartialSettingsGates() {
			public int getSalvoIdx() {
				return 0;
			}

			public List<IGate> getGates() {
				return gates;
			}
		};
	}

	/** Runs a visualization until a frame of the current settings comes: {major, minor, frame size}. */
	private static int[] received(PlatformGekkoGen2 p, boolean[] peakOnSalvo0) throws InterruptedException {
		p.start(EAcquisitionMode.VISUALIZATION);
		try {
			IFrame frame = null;
			// Polls every 10 ms for at most 200 tries, about two seconds, before the null
			// assertion fails.
			for (int i = 0; i < 200 && frame == null; i++) {
				Thread.sleep(10);
				frame = p.lockVisualizationData();
			}
			assertNotNull(frame);
			ByteBuffer header = frame.getBufferView(0, 16);
			IFrameInfo info = p.getVisualizationLockedFrameInfo();
			assertArrayEquals(new int[] { 0, 1 }, info.getSalvoIds());
			// The peak flag goes out through the one-element array because the return value
			// already carries the header fields.
			peakOnSalvo0[0] = info.hasPeakData(0, 0);
			p.unlockVisualizationData();
			// Header shorts at offsets 12 and 14 hold the major and minor settings ids, and the
			// int at offset 4 the frame size, as the tests compare it with getFrameFwSize.
			return new int[] { header.getShort(12), header.getShort(14), header.getInt(4) };
		} finally {
			// Stopping in finally leaves the unit stopped even when an assertion fails, so the
			// next received call can start again.
			p.stop();
		}
	}

	private static void writeUnitTable(SystemInfoId id, String table) {
		// The buffer is sized by character count, which equals the UTF-8 byte count for the ASCII
		// tables written here; flip makes the written bytes readable.
		ByteBuffer blob = ByteBuffer.allocateDirect(table.length());
		blob.put(table.getBytes(StandardCharsets.UTF_8)).flip();
		assertTrue(new DataProviderAPI("").writeSystemInfo(id, blob));
	}

	@Test
	public void firmwareLifecycle() {
		PlatformGekkoGen2 p = platform(tmp.getRoot());
		try {
			// ATFM cannot be selected on this platform, and the failed attempt leaves nothing
			// selected.
			assertThrows(HALException.class, () -> p.selectFirmware(EnumFirmwareCategory.ATFM));
			assertFalse(p.isFirmwareSelected());
			assertThrows(HALException.class, () -> p.configure(settings()));
			p.selectFirmware(EnumFirmwareCategory.TFM);
			// Selecting, opening or closing twice in a row throws, as the following checks show.
			assertThrows(HALException.class, () -> p.selectFirmware(EnumFirmwareCategory.TFM));
			p.openFirmware();
			assertTrue(p.isFirmwareOpened());
			assertThrows(HALException.class, p::openFirmware);
			p.closeFirmware();
			assertFalse(p.isFirmwareOpened());
			assertThrows(HALException.class, p::closeFirmware);
			p.unselectFirmware();
			assertFalse(p.isFirmwareSelected());
		} finally {
			p.dispose();
		}
		// The slot is found by version and timestamp even away from the category index.
		FlashDescriptorGen2 flash = new FlashDescriptorGen2(new DataProviderAPI(""));
		// Lookup by group, version and timestamp returns slot 1; the same version with another
		// timestamp throws HALFlashAccessException.
		assertEquals(1, flash.getSlot(FwGroup.Applicative, 0, 10412, 1735689600).getFwSlotIdx());
		assertThrows(HALFlashAccessException.class, () -> flash.getSlot(FwGroup.Applicative, 0, 10412, 1));
	}

	@Test
	public void configureAndPartialConfigureSendSettingsIds() throws Exception {
		PlatformGekkoGen2 p = configured(tmp.getRoot());
		try {
			boolean[] peak = new boolean[1];
			int frameSize = p.getAcquisitionInformation().getFrameFwSize();
			// Freshly configured settings carry ids 0.0 and the frame size reported by
			// getAcquisitionInformation.
			assertArrayEquals(new int[] { 0, 0, frameSize }, received(p, peak));
			assertTrue(peak[0]);

			// A PRF-only change raises the minor id, one touching gates raises the major id and
			// resets the minor to 0, and a list counts as one change of the highest kind it holds.
			p.configurePartial(prf(0.0005)); // 0.1
			p.configurePartial(gates(1)); // 1.0
			p.configurePartial(Arrays.asList(prf(0.0008), gates(1))); // one major increment: 2.0
			p.configurePartial(Arrays.asList(prf(0.0009), prf(0.001))); // 2.1
			int newFrameSize = p.getAcquisitionInformation().getFrameFwSize();
			// One gate without peak detection replaces salvo 0's gates, so the frame shrinks and
			// salvo 0 no longer reports peak data.
			assertTrue(newFrameSize < frameSize);
			assertArrayEquals(new int[] { 2, 1, newFrameSize }, received(p, peak));
			assertFalse(peak[0]);
		} finally {
			close(p);
		}
	}

	@Test
	public void checksRefuseWhatConfigureRefuses() throws Exception {
		PlatformGekkoGen2 p = configured(tmp.getRoot());
		try {
			FullSettingsDataGeneric fmc = settings();
			((SalvoTFM) fmc.salvoes.get(1)).isFMCEnabled = true;
			assertThrows(HALException.class, () -> p.checkFullSettingConfiguration(fmc));
			// Three gates on salvo 0 are refused by the partial check with
			// HALSettingsGeneratorDataInvalidException, while two pass.
			assertThrows(HALSettingsGeneratorDataInvalidException.class,
					() -> p.checkPartialSettingConfiguration(settings(), gates(3)));
			p.checkFullSettingConfiguration(settings());
			p.checkPartialSettingConfiguration(settings(), gates(2));
			// Checks apply nothing: ids stay 0.0 and the frame size stays what configure set.
			int frameSize = p.getAcquisitionInformation().getFrameFwSize();
			assertArrayEquals(new int[] { 0, 0, frameSize }, received(p, new boolean[1]));
		} finally {
			close(p);
		}
	}

	@Test
	public void coders() {
		PlatformGekkoGen2 p = platform(tmp.getRoot());
		try {
			p.setCoderValues(new int[] { 1, 2, 3, 4, 5 });
			p.setCoderValue(2, 7);
			p.incrementCoderValue(0, 10);
			p.decrementCoderValue(1, 3);
			// Trace on five coders: {1,2,3,4,5}, coder 2 set to 7, coder 0 plus 10 gives 11, coder
			// 1 minus 3 gives -1.
			assertArrayEquals(new int[] { 11, -1, 7, 4, 5 }, p.getCoderValues(null));
			assertTrue(p.resetCoder(4));
			assertEquals(0, p.getCoderValue(4));
			assertEquals(4, p.getCoderValue(3));
			// Index 5 is past the five coders and throws HALInvalidValueException; a four-value
			// array throws HALInternalException instead.
			assertThrows(HALInvalidValueException.class, () -> p.resetCoder(5));
			assertThrows(HALInternalException.class, () -> p.setCoderValues(new int[4]));
			p.resetAllCoders();
			// Passing an array instead of null gets the values in it; after resetAllCoders all
			// five are 0.
			assertArrayEquals(new int[5], p.getCoderValues(new int[5]));
		} finally {
			p.dispose();
		}
	}

	@Test
	public void calibrationLinearization() throws Exception {
		PlatformGekkoGen2 p = platform(tmp.getRoot());
		try {
			// Default tables: interpolated, the end offset kept beyond the last point.
			assertFalse(p.getCalibrationManager().isCalibrated());
			assertEquals(76.5, p.linearizePaHT(0, 75), 1e-9);
			assertEquals(203 + 50, p.linearizePaHT(0, 250), 1e-9);
			assertEquals(10.2, p.linearizeConvAnalogicGain(1, 10), 1e-9);
			// Conv index 2 is refused, while indices 0 and 1 have calibration tables below.
			assertThrows(HALInvalidValueException.class, () -> p.linearizeConvHT(2, 50));

			// Tables are text lines of kind;x;y; updateSettingsMapping reloads them, after which
			// the manager reports calibrated.
			writeUnitTable(SystemInfoId.CalibrationGainPA, "ht;0;0\nht;100;110\ncorrection;3;1.5\n");
			writeUnitTable(SystemInfoId.CalibrationGainConv0, "gain;0;1\ngain;40;41\n");
			writeUnitTable(SystemInfoId.CalibrationGainConv1, "correction;1;-0.5\n");
			p.updateSettingsMapping();
			assertTrue(p.getCalibrationManager().isCalibrated());
			// PA ht points 0 to 0 and 100 to 110: 75 interpolates to 75 * 110 / 100 = 82.5.
			assertEquals(82.5, p.linearizePaHT(0, 75), 1e-9);
			// Conv0 gain points 0 to 1 and 40 to 41 map 10 to 11; conv0 has no ht rows, so its HT
			// passes 10 through unchanged.
			assertEquals(11, p.linearizeConvAnalogicGain(0, 10), 1e-9);
			assertEquals(10, p.linearizeConvHT(0, 10), 1e-9);

			// The corrections reach the settings buffer, in 0.1 dB.
			p.selectFirmware(EnumFirmwareCategory.TFM);
			p.openFirmware();
			p.configure(settings());
			p.exportSettings(tmp.getRoot());
			List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "HAL_SettingsOld.txt").toPath());
			// PA correction 1.5 dB is stored as 15 and conv1 correction -0.5 dB as -5, in units of
			// 0.1 dB, under the key names shown.
			assertTrue(lines.contains("gain_calibration_pa4[0]=15"));
			assertTrue(lines.contains("gain_calibration_conv2[0]=-5"));
			p.closeFirmware();
			p.unselectFirmware();

			// A unit table outside the settings' limits is refused when the firmware opens.
			writeUnitTable(SystemInfoId.CalibrationGainPA, "correction;0;5000\n");
			PlatformGekkoGen2 q = platform(tmp.getRoot());
			q.selectFirmware(EnumFirmwareCategory.TFM);
			// A correction of 5000 is refused with HALInvalidValueException when the second
			// platform opens its firmware.
			assertThrows(HALInvalidValueException.class, q::openFirmware);
			q.dispose();
		} finally {
			// Every system info table is blanked so later tests start from the default tables that
			// the first assertions here expect.
			for (SystemInfoId id : SystemInfoId.values()) {
				writeUnitTable(id, "");
			}
			p.dispose();
		}
	}
}

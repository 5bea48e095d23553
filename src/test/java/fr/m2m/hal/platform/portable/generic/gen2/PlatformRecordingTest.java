/*
 * Records, saves and edits acquisition entries through PlatformGekkoGen2, configured and closed
 * with the helpers of PlatformGekkoGen2Test. The record helper locks each lossless frame, marks it
 * for recording and unlocks it, and the saved entries hold as many frames as were marked. Tests
 * cover peak files, refused saves, the FIFO frame budget, snapshot and auto-stop recording,
 * merging and filtering entries, and monitoring logs. Every test closes the platform in finally,
 * so a failed assertion leaves the unit stopped and closed.
 */
package fr.m2m.hal.platform.portable.generic.gen2;

import static fr.m2m.hal.examples.GekkoGen2Example.settings;
import static fr.m2m.hal.platform.portable.generic.gen2.PlatformGekkoGen2Test.close;
import static fr.m2m.hal.platform.portable.generic.gen2.PlatformGekkoGen2Test.configured;
import static org.junit.Assert.*;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.settings.data.implementations.Gate;
import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.resources.FolderImpactDataEntry;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlatformRecordingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each entry is a folder named after its argument under the temporary root.
	 */
	private FolderImpactDataEntry entry(String name) {
		return new FolderImpactDataEntry(new File(tmp.getRoot(), name));
	}

	/** Records up to n marked frames (fewer when the engine stops by itself), then stops: their ids. */
	private static List<Integer> record(PlatformGekkoGen2 p, EAcquisitionMode mode, int n) throws Exception {
		List<Integer> ids = new ArrayList<>();
		p.start(mode);
		// Stops after 300 tries, after n frames or once the engine stopped by itself; each empty
		// poll sleeps 5 ms.
		for (int i = 0; i < 300 && ids.size() < n && !p.isRecordStoppedAutomatically(); i++) {
			IFrame frame = p.lockLosslessFrame();
			if (frame == null) {
				Thread.sleep(5);
				continue;
			}
			// While a frame is locked a second lock throws, so each frame is unlocked before the
			// next try.
			assertThrows(HALException.class, p::lockLosslessFrame);
			ids.add(p.getLosslessLockedFrameId());
			IFrameInfo info = p.getLosslessLockedFrameInfo();
			assertArrayEquals(new int[] { 0, 1 }, info.getSalvoIds());
			assertNotNull(p.getLosslessLockedFrameExtractor());
			p.markLosslessLockedFrameIdToRecording();
			p.unlockLosslessFrame();
		}
		// Stop runs also after an automatic stop, so the caller can save the acquisition
		// afterwards.
		p.stop();
		return ids;
	}

	private static int frameCount(PlatformGekkoGen2 p, FolderImpactDataEntry e) throws Exception {
		// The access is closed by try-with-resources so the entry is free for the next save or
		// merge.
		try (IFrameAccess access = p.openDataEntry(e, null)) {
			return access.getFrameCount();
		}
	}

	@Test(timeout = 10000)
	public void recordingSavesFramesAndPeaks() throws Exception {
		PlatformGekkoGen2 p = configured(tmp.getRoot());
		try {
			// Unlocking or marking with no locked frame throws.
			assertThrows(HALException.class, p::unlockLosslessFrame);
			assertThrows(HALException.class, p::markLosslessLockedFrameIdToRecording);
			p.start(EAcquisitionMode.VISUALIZATION);
			// An acquisition in visualization mode cannot be saved.
			assertThrows(HALException.class, () -> p.saveAcquisitionFile(entry("visu")));
			p.stop();

			p.startPeakRecording();
			assertEquals(3, record(p, EAcquisitionMode.RECORDING, 3).size());
			p.stopPeakRecording();
			FolderImpactDataEntry e = entry("e");
			p.saveAcquisitionFile(e);
			// Saving ends the recording, so no mode is current afterwards.
			assertNull(p.getCurrentMode());
			assertEquals(3, frameCount(p, e));
			// Peaks of the gate of salvo 0 (2 shots): frameCount, shotCount, min, max, ref, then 8 bytes a shot.
			ByteBuffer peaks = ByteBuffer.wrap(Files.readAllBytes(e.getDataPeaksFile(0, 0).toPath()))
					.order(ByteOrder.nativeOrder());
			// Five 4-byte header fields make 20 bytes, then 3 frames * 2 shots * 8 bytes = 48, 68
			// bytes in all, read in native order.
			assertEquals(20 + 3 * 2 * 8, peaks.capacity());
			assertEquals(3, peaks.getInt());
			assertEquals(2, peaks.getInt());
			assertEquals(p.getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeMinValue(), peaks.getFloat(), 0);
			assertEquals(p.getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeMaxValue(), peaks.getFloat(), 0);
			assertEquals(p.getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeRefValue(), peaks.getFloat(), 0);
			// Only salvo 0's gate gets a peak file.
			assertFalse(e.getDataPeaksFile(1, 0).exists());

			// A refused save still ends the recording, and leaves the existing entry as it was.
			record(p, EAcquisitionMode.RECORDING, 1);
			// Saving over the existing entry throws, and the entry keeps its 68-byte peak file and
			// 3 frames.
			assertThrows(HALException.class, () -> p.saveAcquisitionFile(e));
			assertNull(p.getCurrentMode());
			assertEquals(20 + 3 * 2 * 8, e.getDataPeaksFile(0, 0).length());
			assertEquals(3, frameCount(p, e));
			record(p, EAcquisitionMode.RECORDING, 1);
			// A null entry is refused the same way and still ends the recording.
			assertThrows(HALException.class, () -> p.saveAcquisitionFile(null));
			assertNull(p.getCurrentMode());

			// A referent gate without per-shot peaks: its echo peaks are saved the same way.
			FullSettingsDataGeneric s = settings();
			Gate gate = (Gate) ((Salvo) s.salvoes.get(0)).gates.get(0);
			gate.isPeakEnabled = false;
			gate.isReferentGateForSynchro = true;
			p.configure(s);
			p.startPeakRecording();
			record(p, EAcquisitionMode.RECORDING, 2);
			p.stopPeakRecording();
			FolderImpactDataEntry echo = entry("echo");
			p.saveAcquisitionFile(echo);
			// Two frames of 2 shots: 20 + 2 * 2 * 8 = 52 bytes.
			assertEquals(20 + 2 * 2 * 8, echo.getDataPeaksFile(0, 0).length());
		} finally {
			close(p);
		}
	}

	@Test(timeout = 10000)
	public void fifoBudget() throws Exception {
		PlatformGekkoGen2 p = configured(tmp.getRoot());
		try {
			// The budget caps processed plus unprocessed frames at 2 while the pool may own more
			// frames.
			p.setFifoMaxFrameCount(2);
			p.start(EAcquisitionMode.RECORDING);
			while (p.getLosslessFrameProcessedCount() + p.getLosslessFrameUnProcessedCount() < 2) {
				Thread.sleep(5);
			}
			// The extra wait shows the count stays at 2 instead of growing.
			Thread.sleep(100);
			assertEquals(2, p.getLosslessFrameProcessedCount() + p.getLosslessFrameUnProcessedCount());
			assertTrue(p.getLosslessFrameAvailableCountMax() > 2);
			p.resetFifoMaxFrameCount();
			while (p.getLosslessFrameProcessedCount() <= 2) {
				Thread.sleep(5);
			}
			// No frame was marked, so nothing waits to be recorded once processing goes past 2.
			assertEquals(0, p.getFrameToBeRecordedCount());

			// Lowered once the pool owns more frames: those given back are not handed out again.
			while (p.getLosslessFrameProcessedCount() + p.getLosslessFrameUnProcessedCount() > 0) {
				if (p.lockLosslessFrame() != null) {
					p.unlockLosslessFrame();
				}
			}
			p.setFifoMaxFrameCount(2);
			while (p.getLosslessFrameProcessedCount() + p.getLosslessFrameUnProcessedCount() < 2) {
				Thread.sleep(5);
			}
			Thread.sleep(100);
			assertEquals(2, p.getLosslessFrameProcessedCount() + p.getLosslessFrameUnProcessedCount());
		} finally {
			close(p);
		}
	}

	@Test(timeout = 10000)
	public void snapshotAndAutoStop() throws Exception {
		PlatformGekkoGen2 p = configured(tmp.getRoot());
		try {
			// A snapshot gives one frame though five were asked, then stops by itself; without
			// peak recording no peak file is saved.
			assertEquals(1, record(p, EAcquisitionMode.RECORDING_SNAPSHOT, 5).size());
			assertTrue(p.isRecordStoppedAutomatically());
			FolderImpactDataEntry snapshot = entry("snapshot");
			p.saveAcquisitionFile(snapshot);
			assertEquals(1, frameCount(p, snapshot));
			assertFalse(snapshot.getDataPeaksFile(0, 0).exists());

			// The time coder (3) counts frames from 0 at start: frames 0 and 1 are recorded.
			p.configureAutoStopCondition(trigger -> trigger.getCoderValues()[3] >= 2);
			assertEquals(2, record(p, EAcquisitionMode.RECORDING, 50).size());
			assertTrue(p.isRecordStoppedAutomatically());
			// The condition is cleared so later starts in this platform run without it.
			p.clearAutoStopCondition();
			FolderImpactDataEntry e = entry("auto");
			p.saveAcquisitionFile(e);
			assertEquals(2, frameCount(p, e));
		} finally {
			close(p);
		}
	}

	private static IHAL.IMergeInput input(FolderImpactDataEntry e, Set<Integer> ids) {
		return new IHAL.IMergeInput() {
			public FolderImpactDataEntry getDataEntry() {
				return e;
			}

			// A null set, as in the first input below, takes every frame of the entry.
			public Set<Integer> getFrameIds() {
				return ids;
			}
		};
	}

	@Test(timeout = 10000)
	public void dataEntries() throws Exception {
		PlatformGekkoGen2 p = configured(tmp.getRoot());
		try {
			List<Integer> ids = record(p, EAcquisitionMode.RECORDING, 3);
			FolderImpactDataEntry e = entry("e");
			p.saveAcquisitionFile(e);
			try (IFrameAccess access = p.openDataEntry(e, null)) {
				assertEquals(3, access.getFrameCount());
				assertEquals(ids.get(2).intValue(), access.getFrameId(2));
			}

			FolderImpactDataEntry merged = entry("merged");
			List<IHAL.IMergeInput> inputs = Arrays.asList(input(e, null), input(e, new HashSet<>(ids.subList(1, 2))));
			p.mergeDataEntries(merged, inputs, null);
			// All 3 frames plus the one selected id give 4.
			assertEquals(4, frameCount(p, merged));
			// Merging again into the existing merged entry throws.
			assertThrows(HALException.class, () -> p.mergeDataEntries(merged, inputs, null));

			// Keeps ids 0 and 2 in place, so the rewritten entry has 2 frames and its second is
			// ids 2.
			assertTrue(p.generateNewDataEntries(e, new HashSet<>(Arrays.asList(ids.get(0), ids.get(2))), null));
			try (IFrameAccess access = p.openDataEntry(e, null)) {
				assertEquals(2, access.getFrameCount());
				assertEquals(ids.get(2).intValue(), access.getFrameId(1));
			}
			// An id not in the entry returns false and leaves it at 2 frames.
			assertFalse(p.generateNewDataEntries(e, Collections.singleton(-1), null));
			assertEquals(2, frameCount(p, e));
		} finally {
			close(p);
		}
	}

	@Test(timeout = 10000)
	public void monitoringLogs() throws Exception {
		PlatformGekkoGen2 p = configured(tmp.getRoot());
		try {
			File dir = tmp.newFolder("log");
			p.startHardwareMonitoring(dir, 100);
			// Starting probe monitoring twice or stopping it twice throws RuntimeException.
			assertThrows(RuntimeException.class, () -> p.startHardwareMonitoring(dir, 100));
			p.stopHardwareMonitoring();
			assertThrows(RuntimeException.class, p::stopHardwareMonitoring);
			String[] probeLog = dir.list();
			assertEquals(1, probeLog.length);
			// One CSV is written, its name ending in the 100 ms period.
			assertTrue(probeLog[0].startsWith("hw_probe_monitoring_") && probeLog[0].endsWith("_period_100ms.csv"));

			File perfDir = new File(dir, "perf");
			p.startHardwarePerformanceMonitoring(perfDir, 20);
			assertThrows(HALException.class, () -> p.startHardwarePerformanceMonitoring(perfDir, 20));
			File streamLog = new File(perfDir, "HM_StreamLossless.log");
			// Waits for the header line and two data lines, each of 6 semicolon-separated fields.
			while (!streamLog.exists() || Files.readAllLines(streamLog.toPath()).size() < 3) {
				Thread.sleep(5);
			}
			p.stopHardwarePerformanceMonitoring();
			assertFalse(p.isHardwarePerformanceMonitoringRunning());
			List<String> lines = Files.readAllLines(streamLog.toPath());
			assertEquals("Stream lossless monitoring", lines.get(0));
			assertEquals(6, lines.get(1).split(";").length);
			assertEquals(6, lines.get(2).split(";").length);

			int t = p.getHardwareTimestamp();
			Thread.sleep(20);
			// The hardware timestamp advances by at least 20 over a 20 ms sleep.
			assertTrue(p.getHardwareTimestamp() >= t + 20);
			p.closeFirmware();
			// Performance monitoring is refused while the firmware is closed; it is reopened so
			// close can close it again.
			assertThrows(HALException.class, () -> p.startHardwarePerformanceMonitoring(perfDir, 20));
			p.openFirmware();
		} finally {
			close(p);
		}
	}
}

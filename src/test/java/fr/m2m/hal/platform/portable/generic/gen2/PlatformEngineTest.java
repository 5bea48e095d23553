package fr.m2m.hal.platform.portable.generic.gen2;

import static org.junit.Assert.*;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.EAcquisitionStatus;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.examples.GekkoGen2Example;
import fr.m2m.hal.exceptions.HALException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlatformEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Waits for a visualization frame with an id above after: {id, major id, time coder}. */
	private static int[] frameAfter(PlatformGekkoGen2 p, int after) throws InterruptedException {
		while (true) {
			IFrame f = p.lockVisualizationData();
			if (f != null) {
				int id = p.getVisualizationLockedFrameId();
				IFrameInfo info = p.getVisualizationLockedFrameInfo();
				int[] r = { id, f.getBufferView(12, 2).getShort(), p.getVisualizationLockedFrameExtractor()
						.extractTrigger(f.getBufferView(info.getTriggerAddress(id), info.getTriggerSize(id)))
						.getCoderValues()[3] };
				p.unlockVisualizationData();
				if (id > after) {
					return r;
				}
			}
			Thread.sleep(5);
		}
	}

	@Test(timeout = 15000)
	public void modesPauseAndResume() throws Exception {
		PlatformGekkoGen2 p = PlatformGekkoGen2Test.configured(tmp.getRoot());
		try {
			for (EAcquisitionMode m : EAcquisitionMode.values()) {
				assertTrue(p.start(m));
				assertTrue(p.isStarted());
				assertThrows(HALException.class, () -> p.start(m));
				int id = -1;
				if (m != EAcquisitionMode.RECORDING_PAUSED) {
					assertThrows(HALException.class, p::resume);
					id = frameAfter(p, id)[0];
					p.pause();
				}
				assertTrue(p.isPaused() && p.isStarted());
				assertThrows(HALException.class, p::pause);
				if (m.isRecordingMode()) {
					// Frames processed before a pause stay ready; the paused unit gives none until a
					// trigger, whose frame the display shows.
					assertEquals(m != EAcquisitionMode.RECORDING_PAUSED, p.hasDataReady());
					assertTrue(p.doOneTrigger());
					id = frameAfter(p, id)[0];
				}
				p.resume();
				assertFalse(p.isPaused());
				assertEquals(m == EAcquisitionMode.RECORDING_PAUSED ? EAcquisitionMode.RECORDING : m, p.getCurrentMode());
				frameAfter(p, id);
				assertEquals(EAcquisitionStatus.NO_ERROR, p.checkAcquisitionStatus());
				p.stop();
				assertFalse(p.isStarted());
				assertEquals(m.isRecordingMode(), p.acquisitionFileExists());
				p.deleteAcquisitionFile();
				assertFalse(p.acquisitionFileExists());
				assertNull(p.getCurrentMode());
			}
		} finally {
			PlatformGekkoGen2Test.close(p);
		}
	}

	@Test(timeout = 10000)
	public void visualizationLock() throws Exception {
		PlatformGekkoGen2 p = PlatformGekkoGen2Test.configured(tmp.getRoot());
		try {
			p.start(EAcquisitionMode.VISUALIZATION);
			assertThrows(HALException.class, p::unlockVisualizationData);
			assertThrows(HALException.class, p::getVisualizationLockedFrameInfo);
			// The locked frame's trigger, read through its info and extractor: one time-coder step a frame.
			int[] a = frameAfter(p, -1), b = frameAfter(p, a[0]);
			assertEquals(b[0] - a[0], b[2] - a[2]);
			while (p.lockVisualizationData() == null) {
				Thread.sleep(5);
			}
			assertThrows(HALException.class, p::lockVisualizationData);
			p.unlockVisualizationData();

			// A frame of the former major id is skipped until frames of the new settings come.
			while (!p.hasDataReady()) {
				Thread.sleep(5);
			}
			p.pause();
			p.configure(GekkoGen2Example.settings());
			assertNull(p.lockVisualizationData());
			p.resume();
			int[] c = frameAfter(p, b[0]);
			assertEquals(1, c[1]);

			// The exported last frame, imported, is shown instead of the live ones.
			p.exportAllBuffers(tmp.getRoot());
			p.importAllBuffers(tmp.getRoot());
			Thread.sleep(30);
			assertEquals(c[0], frameAfter(p, -1)[0]);
		} finally {
			PlatformGekkoGen2Test.close(p);
		}
	}
}

/*
 * Checks DataProviderAPI on the unit it opens: opening a session by firmware group and slot,
 * reopening with null and -1, the pairing of group and slot, refusal of heap buffers for settings,
 * separate storage per system info id, and coder values set, reset and read by bit mask. JUnit
 * builds a new instance per test, so each test has a fresh provider.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import static org.junit.Assert.*;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.EDPCSessionError;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.FwGroup;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.SystemInfoId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class DataProviderAPITest {

	private final DataProviderAPI dp = new DataProviderAPI("hal");

	@Test
	public void openSessionFromSlotsAndKeepCurrentFirmware() {
		assertEquals(EDPCSessionError.DPC_Session_NoError, dp.openSession(FwGroup.Applicative, 0));
		assertTrue(dp.isSessionOpened());
		// null / -1 reopens the firmware already loaded.
		assertEquals(EDPCSessionError.DPC_Session_NoError, dp.openSession(null, -1));
		assertTrue(dp.isSessionOpened());

		// Slot 2 holds no firmware: the code comes from the open info and the session is closed.
		assertEquals(EDPCSessionError.DPC_Session_GenericError, dp.openSession(FwGroup.Applicative, 2));
		assertFalse(dp.isSessionOpened());
		assertEquals(EDPCSessionError.DPC_Session_GenericError, dp.openSession(null, -1));
		assertFalse(dp.isSessionOpened());
	}

	@Test
	public void groupAndSlotGoTogether() {
		// A group without a slot and a slot without a group both throw HALInternalException.
		for (Runnable r : new Runnable[] { () -> dp.openSession(FwGroup.Applicative, -1), () -> dp.openSession(null, 0) }) {
			try {
				r.run();
				fail();
			} catch (HALInternalException expected) {
			}
		}
	}

	@Test
	public void updateSettingsRefusesHeapBuffers() {
		ByteBuffer direct = ByteBuffer.allocateDirect(2048);
		ByteBuffer heap = ByteBuffer.allocate(2048);
		// A heap first buffer, then a direct one with a heap second buffer: both refused.
		for (ByteBuffer[] acqFtp : new ByteBuffer[][] { { heap, null }, { direct, heap } }) {
			try {
				dp.updateSettings(acqFtp[0], 0, 2048, acqFtp[1], 0, 0);
				fail();
			} catch (HALInternalException expected) {
			}
		}
	}

	@Test
	public void systemInfoIdsMapToDistinctBlobs() {
		// Distinct one-byte values tell the two ids apart on read-back.
		dp.writeSystemInfo(SystemInfoId.CalibrationGainConv0, ByteBuffer.wrap(new byte[] { 1 }));
		dp.writeSystemInfo(SystemInfoId.CalibrationGainConv1, ByteBuffer.wrap(new byte[] { 2 }));
		ByteBuffer read = ByteBuffer.allocate(1);
		assertTrue(dp.readSystemInfo(SystemInfoId.CalibrationGainConv0, read));
		assertEquals(1, read.get(0));
		assertTrue(dp.readSystemInfo(SystemInfoId.CalibrationGainConv1, read));
		assertEquals(2, read.get(0));
	}

	@Test
	public void codersSetReadBackAndResetByMask() {
		// Native-order direct buffer of five ints, one per coder; asIntBuffer writes from index 0
		// each time.
		ByteBuffer bb = ByteBuffer.allocateDirect(20).order(ByteOrder.nativeOrder());
		bb.asIntBuffer().put(new int[] { 11, 22, 33, 44, 55 });
		// Mask 31 = 0b11111 selects all five coders.
		assertTrue(dp.setCoderValues(bb, 31));
		bb.asIntBuffer().put(new int[] { 0, 99, 0, 0, 0 });
		assertTrue(dp.setCoderValues(bb, 2)); // only coder 1
		assertTrue(dp.resetCoder(1 | 8)); // coders 0 and 3
		int[] coders = new int[5];
		assertTrue(dp.getCoderValues(bb));
		bb.asIntBuffer().get(coders);
		// Coder 1 took 99, coders 0 and 3 were reset, and coders 2 and 4 kept 33 and 55.
		assertArrayEquals(new int[] { 0, 99, 33, 0, 55 }, coders);
	}
}

/*
 * Runs FIRComputerGen2 against a fixed platform band, 0.5 to 20 for phased array and 0.2 to 30 for
 * mono, over receptions that differ only in their phased-array flag. It checks how the
 * coefficients are scaled and which band edge each FIR mode keeps. Edges go in as MHz and come
 * back in Hz, so 2 becomes 2e6.
 */
package fr.m2m.hal.platform.portable.generic.gen2;

import static org.junit.Assert.*;

import fr.m2m.hal.platform.portable.generic.FIRCoeff;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen2;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI;
import fr.m2m.hal.settings.data.implementations.FIR;
import fr.m2m.hal.settings.data.implementations.FIRDefault;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.interfaces.EFIRMode;

import org.junit.Test;

public class FIRComputerGen2Test {

	/** PA band 0.5-20 MHz, mono band 0.2-30 MHz. */
	private final FIRComputerGen2 computer = new FIRComputerGen2(new DataProviderAPI("hal"), new IPlatformGenericPropertiesGen2() {
		public double getPaFIRFreqMin() {
			return 0.5;
		}

		public double getPaFIRFreqMax() {
			return 20;
		}

		public double getMonoFIRFreqMin() {
			return 0.2;
		}

		public double getMonoFIRFreqMax() {
			return 30;
		}
	});

	/**
	 * Sampling frequency is fixed so that only the phased-array flag selects which platform limits
	 * apply.
	 */
	private static TransducerReception reception(boolean pa) {
		TransducerReception reception = new TransducerReception();
		reception.isPhasedArray = pa;
		reception.samplingFrequency = 100;
		return reception;
	}

	private FIRCoeff compute(boolean pa, EFIRMode mode, double min, double max) {
		return computer.computeFIR(reception(pa), new FIR(mode, min, max));
	}

	@Test
	public void bandPassFitsTheFirmwareRange() {
		FIRCoeff fir = compute(true, EFIRMode.FIR_BANDPASS, 2, 8);
		int peak = 0;
		for (int c : fir.getCoeff()) {
			peak = Math.max(peak, Math.abs(c));
		}
		// The largest coefficient magnitude must fit a signed 16-bit word but exceed half of it,
		// so doubling it would overflow; the multiplier has exactly one bit set, a power of two.
		assertTrue(peak <= 0x7FFF && 2 * peak > 0x7FFF);
		assertEquals(1, Integer.bitCount(fir.getFirMultCoeff()));
		assertEquals(2e6, fir.getFreqMin(), 0);
	}

	@Test
	public void eachModePicksItsBandEdges() {
		// FIR_OFF yields no coefficient set at all, while high-pass keeps the requested 2 MHz as
		// its low edge.
		assertNull(compute(true, EFIRMode.FIR_OFF, 2, 8));
		assertEquals(2e6, compute(true, EFIRMode.FIR_HIGHPASS, 2, 8).getFreqMin(), 0);
		// Low-pass takes the low edge from the PA or the mono limit.
		assertEquals(0.5e6, compute(true, EFIRMode.FIR_LOWPASS, 2, 8).getFreqMin(), 0);
		assertEquals(0.2e6, compute(false, EFIRMode.FIR_LOWPASS, 2, 8).getFreqMin(), 0);
		// FIRDefault behaves like low-pass here: its low edge is the platform limit for the
		// reception kind.
		assertEquals(0.5e6, computer.computeFIR(reception(true), new FIRDefault()).getFreqMin(), 0);
		assertEquals(0.2e6, computer.computeFIR(reception(false), new FIRDefault()).getFreqMin(), 0);
		// High-pass at 25 MHz: above the PA high limit (no band left), below the mono one.
		assertNull(compute(true, EFIRMode.FIR_HIGHPASS, 25, 0));
		assertNotNull(compute(false, EFIRMode.FIR_HIGHPASS, 25, 0));
	}
}

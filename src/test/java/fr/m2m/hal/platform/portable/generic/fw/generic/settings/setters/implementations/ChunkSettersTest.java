/*
 * Runs the Chunk setters against a mapper loaded from the mapping files under
 * src/main/hal/Gen2/FWTFM, found by a path relative to the working directory, so the tests expect
 * to run from the project root. Each test builds its own mapper with one or two timeslots and
 * checks how a setter packs flags into bit fields, spreads channel masks over 32-bit words, fills
 * and clears FIR coefficient sets, converts units to raw codes and switches trigger and coder
 * simulation sources.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter.TypeDetection;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter.TypeSeuil;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSumMuxSetter.Voie_remontee;

import java.io.File;

import org.junit.Test;

/**
 * Setter rules through the shipped TFM firmware mapping files.
 */
public class ChunkSettersTest {

	/**
	 * Defaults are applied for the requested timeslot count, so the dynamic parameters of each
	 * timeslot start from their defaults.
	 */
	private static BufferMapperSupport mapper(int timeslotCount) {
		File dir = new File("src/main/hal/Gen2/FWTFM");
		BufferMapperSupport mapper = new BufferMapperSupport(
				new GroupGenerator(new File(dir, "groups.csv"), new File(dir, "settings.csv")));
		mapper.initializeWithDefaultValues(timeslotCount);
		return mapper;
	}

	/**
	 * Passes only when a HALException is thrown: a normal return fails with accepted, and other
	 * exceptions propagate. Catching it around Runnable.run compiles only because HALException is
	 * unchecked.
	 */
	private static void assertRefused(Runnable r) {
		try {
			r.run();
			fail("accepted");
		} catch (HALException e) {
			// expected
		}
	}

	@Test
	public void gateModeBitsAndThresholdTypes() {
		BufferMapperSupport m = mapper(2);
		ChunkGatePeakSetter peak = new ChunkGatePeakSetter(m);
		// Gate 3 writes hg_gate_mode4, so names count from 1; the last flag is bit 0, the first
		// flag bit 1, the second flag bit 2, the threshold type starts at bit 3 and the detection
		// type at bit 5: 1 + 2 + 16 + 128 = 147.
		peak.set_dynamicParam_hg_gate_mode(1, 3, true, false, TypeSeuil.ABSOLUE, TypeDetection.LASTECHO, true);
		assertEquals(1 | 2 | 2 << 3 | 4 << 5, m.getUnsignedParam("hg_gate_mode4", 1));
		// NEGATIF gives 1 and FIRSTECHO 2 in their fields; with ABSOLUE 2 and LASTECHO 4 above,
		// POSITIF and ECHOMAX below both give 0.
		peak.set_dynamicParam_hg_gate_mode(1, 0, false, true, TypeSeuil.NEGATIF, TypeDetection.FIRSTECHO, false);
		assertEquals(4 | 1 << 3 | 2 << 5, m.getUnsignedParam("hg_gate_mode1", 1));
		peak.set_dynamicParam_hg_gate_mode(0, 0, false, false, TypeSeuil.POSITIF, TypeDetection.ECHOMAX, true);
		assertEquals(1, m.getUnsignedParam("hg_gate_mode1", 0));
		assertEquals(0, m.getUnsignedParam("hg_gate_mode4", 0));

		ChunkGateSignalSetter signal = new ChunkGateSignalSetter(m);
		// The first flag is bit 0 and the second bit 1, and window 1 writes w_mode2, each field
		// named from 1.
		signal.set_dynamicParam_w_mode(0, 1, true, true);
		signal.set_dynamicParam_w_mode(0, 0, false, true);
		assertEquals(3, m.getUnsignedParam("w_mode2", 0));
		assertEquals(2, m.getUnsignedParam("w_mode1", 0));

		// A negative threshold is kept signed in hg_gate_threshold_low3.
		peak.set_dynamicParam_hg_gate_threshold_low(0, 2, -1024);
		assertEquals(-1024, m.getSignedParam("hg_gate_threshold_low3", 0));
	}

	@Test
	public void channelMasksSpanWordsAndKeepOtherBits() {
		BufferMapperSupport m = mapper(2);
		ChunkDigitizationPASetter pa = new ChunkDigitizationPASetter(m);
		// Channels 0 to 31 go to pg_activ_ch1 and 32 to 63 to pg_activ_ch2, at bit channel mod 32;
		// clearing 31 afterwards leaves 1 and 0x80000001.
		for (int ch : new int[] {0, 31, 32, 63}) {
			pa.set_dynamicParam_pg_activ_ch(1, ch, true);
		}
		pa.set_dynamicParam_pg_activ_ch(1, 31, false);
		assertEquals(1, m.getUnsignedParam("pg_activ_ch1", 1));
		assertEquals(0x80000001, m.getUnsignedParam("pg_activ_ch2", 1));
		assertEquals(0, m.getUnsignedParam("pg_activ_ch1", 0));
		// a negative channel is no bit of the first word
		assertRefused(() -> new ChunkTFMSetter(m).set_dynamicParam_ftp_rx_activ_ch(0, -1, true));
	}

	@Test
	public void sumMuxChoice() {
		BufferMapperSupport m = mapper(1);
		ChunkSumMuxSetter mux = new ChunkSumMuxSetter(m);
		// Expected codes in the declaration order of Voie_remontee, indexed by ordinal; a new enum
		// constant would run past the array.
		int[] expected = {0, 4, 5, 6, 7};
		for (Voie_remontee path : Voie_remontee.values()) {
			mux.set_dynamicParam_sum_mux_pc(0, path);
			assertEquals(path.name(), expected[path.ordinal()], m.getUnsignedParam("sum_mux_pc", 0));
		}
	}

	@Test
	public void firCoefficientSets() {
		BufferMapperSupport m = mapper(1);
		ChunkDigitizationPASetter pa = new ChunkDigitizationPASetter(m);
		int[] full = new int[64];
		java.util.Arrays.fill(full, -7);
		// Sets hold 64 coefficients each, and the set number is the mapper's iteration index, here
		// 2 and 3.
		pa.set_fir_coeffs(full, 2);
		pa.set_fir_coeffs(full, 3);
		// A shorter list writes its values from fir_coeff1 on and zeroes the rest of the set, so
		// fir_coeff4 goes from -7 to 0 while set 3 is untouched.
		pa.set_fir_coeffs(new int[] {100, -200, 0x7FFF}, 2);
		assertEquals(-200, m.getSignedParam("fir_coeff2", 2));
		assertEquals(0x7FFF, m.getSignedParam("fir_coeff3", 2));
		assertEquals(0, m.getSignedParam("fir_coeff4", 2));
		assertEquals(-7, m.getSignedParam("fir_coeff64", 3));
		// Clearing zeroes the whole of set 3 as well.
		pa.clear_fir_coeffs(3);
		assertEquals(0, m.getSignedParam("fir_coeff64", 3));
		// More than 64 coefficients and set 8 are both refused.
		assertRefused(() -> pa.set_fir_coeffs(new int[65], 0));
		assertRefused(() -> pa.set_fir_coeffs(full, 8));
	}

	@Test
	public void unitConversions() {
		BufferMapperSupport m = mapper(1);
		ChunkDigitizationPASetter pa = new ChunkDigitizationPASetter(m);
		// 0.002 is stored as 50000, a factor of 25,000,000; zero is refused.
		pa.set_dynamicParam_sq_prf_value(0, 0.002);
		assertEquals(50000, m.getUnsignedParam("sq_prf_value", 0));
		assertRefused(() -> pa.set_dynamicParam_sq_prf_value(0, 0));
		// Element 63 writes pg_start_pulse_pa64, and 1.25 becomes 500, a factor of 400.
		pa.set_dynamicParam_loisRetardEmission_pa(0, 63, 1.25);
		assertEquals(500, m.getUnsignedParam("pg_start_pulse_pa64", 0));
		// The raw value is the product of the two numbers: 0.5 x 50 = 25.
		pa.set_dynamicParam_st_reception_delay_ch(0, 5, 0.5, 50);
		assertEquals(25, pa.get_dynamicParam_st_reception_delay_ch_raw(0, 5));
		// Same codes as the conventional setter: 25 gives 3, 200 gives 0 and 1 gives 12.
		pa.set_staticParam_gl_sampling_pa(25);
		assertEquals(3, m.getUnsignedParam("gl_sampling_pa", 0));
		pa.set_staticParam_gl_sampling_pa(200);
		assertEquals(0, m.getUnsignedParam("gl_sampling_pa", 0));
		pa.set_staticParam_gl_sampling_pa(1);
		assertEquals(12, m.getUnsignedParam("gl_sampling_pa", 0));
		// 12.34 lands in gain_ana_cv as 123 while gain_ana_pa stays 0, and -3.0 becomes -30 in
		// gain_num1, both scaled by ten.
		pa.set_dynamicParam_gain(false, true, 0, 12.34, -3.0);
		assertEquals(123, m.getUnsignedParam("gain_ana_cv", 0));
		assertEquals(0, m.getUnsignedParam("gain_ana_pa", 0));
		assertEquals(-30, m.getSignedParam("gain_num1", 0));
		// Here the index is the name's suffix as is: 8 writes indice_time_slot_max_rafale8.
		pa.set_staticParam_indice_time_slot_max_rafale(8, 77);
		assertEquals(77, m.getUnsignedParam("indice_time_slot_max_rafale8", 0));
	}

	@Test
	public void triggerAndCoderSimuSources() {
		BufferMapperSupport m = mapper(1);
		ChunkTriggerSetter trigger = new ChunkTriggerSetter(m);
		// Without the coder, 1000 is stored as 100000; with it, the frequency is written as 0 and
		// the step kept; a zero frequency without the coder is refused.
		trigger.set_staticParam_trigger(false, 1000, 0, 0);
		assertEquals(100000, m.getUnsignedParam("trigger_frequency", 0));
		trigger.set_staticParam_trigger(true, 0, 2, 5);
		assertEquals(0, m.getUnsignedParam("trigger_frequency", 0));
		assertEquals(1, m.getUnsignedParam("trigger_on_coder", 0));
		assertEquals(5, m.getUnsignedParam("trigger_coder_step", 0));
		assertRefused(() -> trigger.set_staticParam_trigger(false, 0, 0, 0));

		ChunkCoderSetter coder = new ChunkCoderSetter(m);
		// 2000 sets the enable bit and a divider of 50000, whose product is 100,000,000; 0 clears
		// both.
		coder.set_staticParam_coder_simu(1, 2000);
		assertEquals(1, m.getUnsignedParam("coder_simu_e", 0));
		assertEquals(50000, m.getUnsignedParam("coder_simu_divider", 0));
		coder.set_staticParam_coder_simu(1, 0);
		assertEquals(0, m.getUnsignedParam("coder_simu_e", 0));
		assertEquals(0, m.getUnsignedParam("coder_simu_divider", 0));
	}
}

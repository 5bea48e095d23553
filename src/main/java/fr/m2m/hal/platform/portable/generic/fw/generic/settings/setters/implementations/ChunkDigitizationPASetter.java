/*
 * Turns per-timeslot and global acquisition settings into the raw integers the buffer parameters
 * hold, and writes each one through the shared IBufferMapper. Static parameters go to iteration 0,
 * dynamic ones to the timeslot index and FIR coefficients to their set number. Channel, point and
 * tap indices are 0-based and become a 1-based name suffix. Each call writes at once and the class
 * keeps no state of its own, so calls may come in any order and a later call overwrites an earlier
 * one for the same parameter.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;

/**
 * Writes the phased-array digitization settings into named buffer parameters through the mapper.
 * The PRF period counts 10 ns clock periods, the pulser 2.5 ns ones; other delays are in sampling
 * periods and gains in 0.1 dB steps.
 */
public class ChunkDigitizationPASetter implements IChunkDigitizationPASetter {

	/**
	 * Sampling dividers of the 100 MHz clock: index 0 is 100 MHz, index 12 is 100/13 MHz.
	 */
	private static final int SAMPLING_DIVIDER_INDEX_MAX = 12;

	private final IBufferMapper bufferMapper;

	public ChunkDigitizationPASetter(IBufferMapper bufferMapper) {
		this.bufferMapper = bufferMapper;
	}

	@Override
	public void set_staticParam_sq_time_slot_number(int timeslotCount) {
		bufferMapper.setUnsignedValue("sq_time_slot_number", 0, timeslotCount);
	}

	@Override
	public void set_staticParam_rafales_actives_qty(int salvoCount) {
		bufferMapper.setUnsignedValue("rafales_actives_qty", 0, salvoCount);
	}

	@Override
	public void set_staticParam_indice_time_slot_max_rafale(int salvoNumber, int lastTimeslotIdx) {
		// salvoNumber is appended as given, not plus one as channel indices are, so salvo 1 writes
		// indice_time_slot_max_rafale1.
		bufferMapper.setUnsignedValue("indice_time_slot_max_rafale" + salvoNumber, 0, lastTimeslotIdx);
	}

	/**
	 * Divider index is 100/freq rounded, minus one, clamped to 0..12: 25 MHz gives 3.
	 */
	@Override
	public void set_staticParam_gl_sampling_pa(double freq) {
		// freq is in MHz. 30 MHz gives round(3.33) - 1 = 2, and 300 MHz gives 0 - 1 = -1, which is
		// clamped to 0. 5 MHz gives 19, which is clamped to 12, so an out-of-range frequency picks
		// the nearest end divider instead of failing.
		final int coeff = bufferMapper.round(100.0 / freq, 1) - 1;
		bufferMapper.setUnsignedValue("gl_sampling_pa", 0, Math.max(0, Math.min(SAMPLING_DIVIDER_INDEX_MAX, coeff)));
	}

	@Override
	public void set_staticParam_hv_pulse_voltage_pa(int voltage) {
		bufferMapper.setUnsignedValue("hv_pulse_voltage_pa", 0, voltage);
	}

	@Override
	public void set_dynamicParam_sq_digit_depth(int timeslotIdx, int sampleCount) {
		bufferMapper.setUnsignedValue("sq_digit_depth", timeslotIdx, sampleCount);
	}

	@Override
	public void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay_us, double samplingFrequency) {
		bufferMapper.setUnsignedValue("sq_digit_delay", timeslotIdx,
				SetterTools.toSamples(bufferMapper, delay_us, samplingFrequency));
	}

	/**
	 * The PRF (MHz) becomes its period in 10 ns units: 2 kHz gives 50000.
	 */
	@Override
	public void set_dynamicParam_sq_prf_value(int timeslotIdx, double prf) {
		// The check runs before the division and before any write. A zero PRF would make 100.0 /
		// prf infinite and a negative one would give a negative period; when the exception is
		// thrown the buffer is left unchanged.
		if (prf <= 0) {
			throw new HALInvalidValueException("sq_prf_value", "PRF must be positive, not " + prf);
		}
		bufferMapper.setUnsignedValue("sq_prf_value", timeslotIdx, bufferMapper.round(100.0 / prf, 1));
	}

	@Override
	public void set_dynamicParam_pa_pipe_delay(int timeslotIdx, double time_us, double samplingFrequency) {
		bufferMapper.setUnsignedValue("pa_pipe_delay", timeslotIdx,
				SetterTools.toSamples(bufferMapper, time_us, samplingFrequency));
	}

	@Override
	public void set_dynamicParam_pg_pulse_width_pa(int timeslotIdx, double pulsewidth_ns) {
		// 100 ns gives 40 units of 2.5 ns.
		bufferMapper.setUnsignedValue("pg_pulse_width_pa", timeslotIdx, bufferMapper.round(pulsewidth_ns, 2.5));
	}

	@Override
	public void set_dynamicParam_pg_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		SetterTools.setChannelBit(bufferMapper, "pg_activ_ch", timeslotIdx, channelIdx, isActive);
	}

	@Override
	public void set_dynamicParam_loisRetardEmission_pa(int timeslotIdx, int channelIdx, double delay_us) {
		// delay_us times 1000 gives nanoseconds, which are then counted in 2.5 ns steps: 1.25 us
		// on channel 0 gives 500 in pg_start_pulse_pa1.
		bufferMapper.setUnsignedValue("pg_start_pulse_pa" + (channelIdx + 1), timeslotIdx,
				bufferMapper.round(delay_us * 1000, 2.5));
	}

	@Override
	public void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		SetterTools.setChannelBit(bufferMapper, "sum_active_ch", timeslotIdx, channelIdx, isActive);
	}

	@Override
	public void set_dynamicParam_sum_aperture(int timeslotIdx, int channelCount) {
		bufferMapper.setUnsignedValue("sum_aperture", timeslotIdx, channelCount);
	}

	@Override
	public void set_sum_em(int timeslotIdx, boolean envelope) {
		bufferMapper.setBoolean("sum_em", timeslotIdx, envelope);
	}

	@Override
	public void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay_us,
			double samplingFrequency) {
		bufferMapper.setUnsignedValue("st_reception_delay_ch" + (channelIdx + 1), timeslotIdx,
				SetterTools.toSamples(bufferMapper, delay_us, samplingFrequency));
	}

	@Override
	public int get_dynamicParam_st_reception_delay_ch_raw(int timeslotIdx, int channelIdx) {
		return bufferMapper.getUnsignedParam("st_reception_delay_ch" + (channelIdx + 1), timeslotIdx);
	}

	@Override
	public void set_dynamicParam_st_reception_start_focus_raw(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("st_reception_start_focus", timeslotIdx, value);
	}

	/**
	 * The analog gain goes to the phased-array or the conventional amplifier; the first digital
	 * gain is the sum's.
	 */
	@Override
	public void set_dynamicParam_gain(boolean isPA, boolean isTofd, int timeslotIdx,
			double gainAna_dB, double gainNum1_dB) {
		// Each call writes only one of the two analog parameters and the other keeps its value;
		// the analog gain is unsigned, so 24.3 dB gives 243.
		bufferMapper.setUnsignedValue(isPA ? "gain_ana_pa" : "gain_ana_cv", timeslotIdx, bufferMapper.round(gainAna_dB, 0.1));
		// gain_num1 is signed, so a digital attenuation is kept: -2 dB gives -20. gain_tofd is
		// written on every call, so it is cleared when isTofd is false.
		bufferMapper.setSignedValue("gain_num1", timeslotIdx, bufferMapper.round(gainNum1_dB, 0.1));
		bufferMapper.setBoolean("gain_tofd", timeslotIdx, isTofd);
	}

	@Override
	public void set_dynamicParam_dg_gain_ajust_value(boolean isPA, int timeslotIdx, double gain_dB) {
		bufferMapper.setSignedValue(isPA ? "dg_gain_ajust_value" : "dg_gain_ajust_value_cv", timeslotIdx,
				bufferMapper.round(gain_dB, 0.1));
	}

	/**
	 * Point pointIdx is tcg_point_time (samples) and tcg_point_gain, suffixed pointIdx + 1; a point
	 * past the mapping's is refused.
	 */
	@Override
	public void set_dynamicParam_tcg_point(int timeslotIdx, int pointIdx, double time_us, double gain_dB,
			double samplingFrequency) {
		// Point 0 writes tcg_point_time1 and tcg_point_gain1; the time is unsigned while the gain
		// is signed, in 0.1 dB steps.
		bufferMapper.setUnsignedValue("tcg_point_time" + (pointIdx + 1), timeslotIdx,
				SetterTools.toSamples(bufferMapper, time_us, samplingFrequency));
		bufferMapper.setSignedValue("tcg_point_gain" + (pointIdx + 1), timeslotIdx, bufferMapper.round(gain_dB, 0.1));
	}

	@Override
	public void set_dynamicParam_tcg_point_qty(int timeslotIdx, int pointCount) {
		bufferMapper.setUnsignedValue("tcg_point_qty", timeslotIdx, pointCount);
	}

	/**
	 * Set firId holds fir_coeff1..N; a shorter filter leaves the remaining taps at zero, a longer
	 * one is refused.
	 */
	@Override
	public void set_fir_coeffs(int[] coeffs, int firId) {
		// countParam reports how many fir_coeff taps the mapping defines. The length check runs
		// before any write, so a refused filter leaves the set untouched.
		final int tapCount = bufferMapper.countParam("fir_coeff");
		if (coeffs.length > tapCount) {
			throw new HALInvalidValueException("fir_coeffs: more taps than " + tapCount, coeffs.length);
		}
		// Every tap is written, with zeros past coeffs.length, so taps left by a longer earlier
		// filter in the same set are cleared.
		for (int i = 0; i < tapCount; i++) {
			bufferMapper.setSignedValue("fir_coeff" + (i + 1), firId, i < coeffs.length ? coeffs[i] : 0);
		}
	}

	@Override
	public void clear_fir_coeffs(int firId) {
		// An empty array passes the length check and zeroes every tap of set firId.
		set_fir_coeffs(new int[0], firId);
	}

	@Override
	public void set_dynamicParam_fir_e(int timeslotIdx, boolean enabled) {
		bufferMapper.setBoolean("fir_e", timeslotIdx, enabled);
	}

	@Override
	public void set_dynamicParam_fir_coeff_set_id(int timeslotIdx, int firId) {
		// Takes the same kind of firId that set_fir_coeffs uses as the iteration index of the
		// coefficient set.
		bufferMapper.setUnsignedValue("fir_coeff_set_id", timeslotIdx, firId);
	}

	@Override
	public void set_dynamicParam_fir_mult_coeff(int timeslotIdx, int multCoeff) {
		bufferMapper.setUnsignedValue("fir_mult_coeff", timeslotIdx, multCoeff);
	}

	@Override
	public void set_dynamicParam_avm(int timeslotIdx, boolean enabled) {
		bufferMapper.setBoolean("avm", timeslotIdx, enabled);
	}

	@Override
	public void set_dynamicParam_avm_iter_nbr(int timeslotIdx, int iterationCount) {
		bufferMapper.setUnsignedValue("avm_iter_nbr", timeslotIdx, iterationCount);
	}

	/**
	 * The shipped mapping holds iir_e once (static), so only index 0 exists there.
	 */
	@Override
	public void set_staticOrDynamicParam_iir_e(int idx, boolean enabled) {
		bufferMapper.setBoolean("iir_e", idx, enabled);
	}
}

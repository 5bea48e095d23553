package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Writes the phased-array digitization settings: sequencer, sampling, pulser, sum, focusing,
 * gains and filters. Times are in microseconds, frequencies in MHz, widths in nanoseconds and
 * gains in dB.
 */
public interface IChunkDigitizationPASetter {

	void set_staticParam_sq_time_slot_number(int timeslotCount);

	void set_staticParam_rafales_actives_qty(int salvoCount);

	/**
	 * salvoNumber is 1-based.
	 */
	void set_staticParam_indice_time_slot_max_rafale(int salvoNumber, int lastTimeslotIdx);

	void set_staticParam_gl_sampling_pa(double freq);

	/**
	 * Voltage (V) of the phased-array pulser supply.
	 */
	void set_staticParam_hv_pulse_voltage_pa(int voltage);

	void set_dynamicParam_sq_digit_depth(int timeslotIdx, int sampleCount);

	void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay_us, double samplingFrequency);

	void set_dynamicParam_sq_prf_value(int timeslotIdx, double prf);

	void set_dynamicParam_pa_pipe_delay(int timeslotIdx, double time_us, double samplingFrequency);

	void set_dynamicParam_pg_pulse_width_pa(int timeslotIdx, double pulsewidth_ns);

	void set_dynamicParam_pg_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

	void set_dynamicParam_loisRetardEmission_pa(int timeslotIdx, int channelIdx, double delay_us);

	void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive);

	void set_dynamicParam_sum_aperture(int timeslotIdx, int channelCount);

	void set_sum_em(int timeslotIdx, boolean envelope);

	void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay_us, double samplingFrequency);

	/**
	 * The reception delay as written, in samples.
	 */
	int get_dynamicParam_st_reception_delay_ch_raw(int timeslotIdx, int channelIdx);

	void set_dynamicParam_st_reception_start_focus_raw(int timeslotIdx, int value);

	void set_dynamicParam_gain(boolean isPA, boolean isTofd, int timeslotIdx, double gainAna_dB, double gainNum1_dB);

	void set_dynamicParam_dg_gain_ajust_value(boolean isPA, int timeslotIdx, double gain_dB);

	/**
	 * Point pointIdx of the TCG curve: time from the digitization start and gain.
	 */
	void set_dynamicParam_tcg_point(int timeslotIdx, int pointIdx, double time_us, double gain_dB, double samplingFrequency);

	void set_dynamicParam_tcg_point_qty(int timeslotIdx, int pointCount);

	void set_fir_coeffs(int[] coeffs, int firId);

	void clear_fir_coeffs(int firId);

	void set_dynamicParam_fir_e(int timeslotIdx, boolean enabled);

	void set_dynamicParam_fir_coeff_set_id(int timeslotIdx, int firId);

	void set_dynamicParam_fir_mult_coeff(int timeslotIdx, int multCoeff);

	void set_dynamicParam_avm(int timeslotIdx, boolean enabled);

	void set_dynamicParam_avm_iter_nbr(int timeslotIdx, int iterationCount);

	void set_staticOrDynamicParam_iir_e(int idx, boolean enabled);
}

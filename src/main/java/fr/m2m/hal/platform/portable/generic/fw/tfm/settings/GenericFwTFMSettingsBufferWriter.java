/*
 * Gathers every settings write for the TFM firmware behind one object. It inherits the TFM chunk
 * writes and owns one instance of each generic chunk setter, all created over the same
 * IBufferMapperSupport, so every write lands in one shared buffer. Each chunk interface method is
 * forwarded with its arguments unchanged to the setter that implements it, and any checking or
 * unit conversion happens in that setter. The header fields, the block table, buffer access, text
 * and binary export, group updates and parameter lookup call the mapper directly. Nothing here
 * enforces an order of calls; sequencing is left to the caller.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingType;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGateSignalSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkSumMuxSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkTFMSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkTriggerSetter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The TFM firmware's settings buffer: the TFM chunk itself, and the generic chunk setters over
 * the same mapper, each call handed to the chunk that owns it. The header and block table are
 * written here.
 */
public class GenericFwTFMSettingsBufferWriter extends ChunkTFMSetter implements IGenericFwTFMSettingsBufferWriter {

	/**
	 * The same mapper that the constructor gives to super and to each chunk setter; this class
	 * uses it for the header, the block table, buffer access, export and parameter lookup.
	 */
	private final IBufferMapperSupport bufferMapper;
	/**
	 * One field per generic chunk, each created once in the constructor and only delegated to
	 * afterwards; none is exposed, so the interface methods below are the only way in.
	 */
	private final ChunkDigitizationConvSetter conv;
	private final ChunkDigitizationPASetter pa;
	private final ChunkGateGeneralSetter gateGeneral;
	private final ChunkGatePeakSetter gatePeak;
	private final ChunkGateSignalSetter gateSignal;
	private final ChunkSumMuxSetter sumMux;
	private final ChunkTriggerSetter trigger;
	private final ChunkCoderSetter coder;
	private final ChunkCalibrationPASetter calibrationPA;
	private final ChunkCalibrationConvSetter calibrationConv;

	public GenericFwTFMSettingsBufferWriter(final IPlatformProperties platformProperties,
			final IBufferMapperSupport bufferMapper) {
		// The inherited TFM chunk methods write through this same mapper, so TFM and generic
		// settings share one buffer.
		super(bufferMapper);
		this.bufferMapper = bufferMapper;
		// Only the conventional digitization setter takes platformProperties; every other chunk
		// needs the mapper alone.
		conv = new ChunkDigitizationConvSetter(platformProperties, bufferMapper);
		pa = new ChunkDigitizationPASetter(bufferMapper);
		gateGeneral = new ChunkGateGeneralSetter(bufferMapper);
		gatePeak = new ChunkGatePeakSetter(bufferMapper);
		gateSignal = new ChunkGateSignalSetter(bufferMapper);
		sumMux = new ChunkSumMuxSetter(bufferMapper);
		trigger = new ChunkTriggerSetter(bufferMapper);
		coder = new ChunkCoderSetter(bufferMapper);
		calibrationPA = new ChunkCalibrationPASetter(bufferMapper);
		calibrationConv = new ChunkCalibrationConvSetter(bufferMapper);
	}

	@Override
	public ByteBuffer getBuff() {
		// Returns the mapper's buffer as the mapper gives it; this class adds no copy or final
		// encoding step.
		return bufferMapper.getBuffer();
	}

	@Override
	public void initializeWithDefaultValues(final int timeslotCount) {
		// The timeslot count is handed to the mapper unchanged; this writer adds no default values
		// of its own.
		bufferMapper.initializeWithDefaultValues(timeslotCount);
	}

	@Override
	public void updateGroups() {
		// Nothing in this class calls this after its writes, so the caller decides when the
		// mapper's groups are updated.
		bufferMapper.updateGroups();
	}

	/**
	 * True for a parameter of exactly this name.
	 */
	@Override
	public boolean settingExists(final String name) {
		// Existence is probed through the type lookup: a HALInternalException means the name is
		// unknown, while any other exception still reaches the caller.
		try {
			bufferMapper.getParamType(name);
			return true;
		} catch (HALInternalException e) {
			return false;
		}
	}

	@Override
	public int getParamSizeInBit(final String name) {
		return bufferMapper.getParamSizeInBit(name);
	}

	/**
	 * Unlike settingExists, an unknown name here lets the mapper's HALInternalException reach the
	 * caller.
	 */
	@Override
	public SettingType getParamType(final String name) {
		return bufferMapper.getParamType(name);
	}

	/**
	 * Each export is passed to the mapper unchanged, along with its IOException.
	 */
	@Override
	public void exportSettingsInTxtFormat(final File file) throws IOException {
		bufferMapper.exportSettingsInTxtFormat(file);
	}

	@Override
	public void exportSettingsInTxtFormatOld(final File file) throws IOException {
		bufferMapper.exportSettingsInTxtFormatOld(file);
	}

	@Override
	public void exportSettingsInBinaryFile(final File file) throws IOException {
		bufferMapper.exportSettingsInBinaryFile(file);
	}

	@Override
	public void set_staticParam_settings_id(final short majorId, final short minorId) {
		// The 0xFFFF mask reads the short as unsigned 16-bit before widening: majorId -1 is
		// written as 65535 rather than -1, while 1234 stays 1234.
		bufferMapper.setUnsignedValue("settings_id_major", 0, majorId & 0xFFFF);
		bufferMapper.setUnsignedValue("settings_id_minor", 0, minorId & 0xFFFF);
	}

	@Override
	public void set_staticParam_frame_size(final int sizeInBytes) {
		// Header values use index 0 because each one is a single entry.
		bufferMapper.setUnsignedValue("frame_size", 0, sizeInBytes);
	}

	@Override
	public void set_staticParam_block_qty(final int blockCount) {
		// Only the count is written here; each entry comes from a separate set_staticParam_block
		// call with its own blockIdx.
		bufferMapper.setUnsignedValue("block_qty", 0, blockCount);
	}

	@Override
	public void set_staticParam_block(final int blockIdx, final int type, final int salvoId, final int dataId,
			final int shotCount, final int offset, final int size) {
		// Each block field is entry blockIdx of its own parameter, so block 2's offset is entry 2
		// of block_offset; all six fields are written in this one call.
		bufferMapper.setUnsignedValue("block_type", blockIdx, type);
		bufferMapper.setUnsignedValue("block_salvo", blockIdx, salvoId);
		bufferMapper.setUnsignedValue("block_data", blockIdx, dataId);
		bufferMapper.setUnsignedValue("block_shots", blockIdx, shotCount);
		bufferMapper.setUnsignedValue("block_offset", blockIdx, offset);
		bufferMapper.setUnsignedValue("block_size", blockIdx, size);
	}

	/**
	 * From here on, each method forwards its arguments unchanged to the chunk setter that
	 * implements the same interface; checks and conversions happen there, as in
	 * ChunkTriggerSetter.
	 */
	@Override
	public void set_staticParam_hv_pulse_voltage_conv(int groupIdx, int voltage) {
		conv.set_staticParam_hv_pulse_voltage_conv(groupIdx, voltage);
	}

	@Override
	public void set_staticParam_gl_sampling_cv(int channelIdx, double freq) {
		conv.set_staticParam_gl_sampling_cv(channelIdx, freq);
	}

	@Override
	public void set_dynamicParam_pg_conv_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		conv.set_dynamicParam_pg_conv_activ_ch(timeslotIdx, channelIdx, isActive);
	}

	@Override
	public void set_dynamicParam_pg_pulse_width_conv(int timeslotIdx, int channelIdx, double pulsewidth_ns) {
		conv.set_dynamicParam_pg_pulse_width_conv(timeslotIdx, channelIdx, pulsewidth_ns);
	}

	@Override
	public void set_dynamicParam_loisRetardEmission_cv(int timeslotIdx, int channelIdx, double delay) {
		conv.set_dynamicParam_loisRetardEmission_cv(timeslotIdx, channelIdx, delay);
	}

	@Override
	public void set_dynamicParam_conv_pipe_delay(int timeslotIdx, double time_us, double samplingFrequency) {
		conv.set_dynamicParam_conv_pipe_delay(timeslotIdx, time_us, samplingFrequency);
	}

	@Override
	public void set_staticParam_conv_attenuator(int channelIdx, boolean enabled) {
		conv.set_staticParam_conv_attenuator(channelIdx, enabled);
	}

	@Override
	public void set_staticParam_conv_enable_vca(boolean enabled) {
		conv.set_staticParam_conv_enable_vca(enabled);
	}

	/**
	 * Every phased-array digitization call goes to the one pa setter: sequencer, sampling, pulser,
	 * sum, focusing, gains, TCG, FIR and averaging.
	 */
	@Override
	public void set_staticParam_sq_time_slot_number(int timeslotCount) {
		pa.set_staticParam_sq_time_slot_number(timeslotCount);
	}

	@Override
	public void set_staticParam_rafales_actives_qty(int salvoCount) {
		pa.set_staticParam_rafales_actives_qty(salvoCount);
	}

	@Override
	public void set_staticParam_indice_time_slot_max_rafale(int salvoNumber, int lastTimeslotIdx) {
		pa.set_staticParam_indice_time_slot_max_rafale(salvoNumber, lastTimeslotIdx);
	}

	@Override
	public void set_staticParam_gl_sampling_pa(double freq) {
		pa.set_staticParam_gl_sampling_pa(freq);
	}

	@Override
	public void set_staticParam_hv_pulse_voltage_pa(int voltage) {
		pa.set_staticParam_hv_pulse_voltage_pa(voltage);
	}

	@Override
	public void set_dynamicParam_sq_digit_depth(int timeslotIdx, int sampleCount) {
		pa.set_dynamicParam_sq_digit_depth(timeslotIdx, sampleCount);
	}

	@Override
	public void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay_us, double samplingFrequency) {
		pa.set_dynamicParam_sq_digit_delay(timeslotIdx, delay_us, samplingFrequency);
	}

	@Override
	public void set_dynamicParam_sq_prf_value(int timeslotIdx, double prf) {
		pa.set_dynamicParam_sq_prf_value(timeslotIdx, prf);
	}

	@Override
	public void set_dynamicParam_pa_pipe_delay(int timeslotIdx, double time_us, double samplingFrequency) {
		pa.set_dynamicParam_pa_pipe_delay(timeslotIdx, time_us, samplingFrequency);
	}

	@Override
	public void set_dynamicParam_pg_pulse_width_pa(int timeslotIdx, double pulsewidth_ns) {
		pa.set_dynamicParam_pg_pulse_width_pa(timeslotIdx, pulsewidth_ns);
	}

	@Override
	public void set_dynamicParam_pg_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		pa.set_dynamicParam_pg_activ_ch(timeslotIdx, channelIdx, isActive);
	}

	@Override
	public void set_dynamicParam_loisRetardEmission_pa(int timeslotIdx, int channelIdx, double delay_us) {
		pa.set_dynamicParam_loisRetardEmission_pa(timeslotIdx, channelIdx, delay_us);
	}

	/**
	 * The sum channel mask and aperture are both written by pa, not by the sum mux setter, which
	 * only chooses the path.
	 */
	@Override
	public void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		pa.set_dynamicParam_sum_active_ch(timeslotIdx, channelIdx, isActive);
	}

	@Override
	public void set_dynamicParam_sum_aperture(int timeslotIdx, int channelCount) {
		pa.set_dynamicParam_sum_aperture(timeslotIdx, channelCount);
	}

	@Override
	public void set_sum_em(int timeslotIdx, boolean envelope) {
		pa.set_sum_em(timeslotIdx, envelope);
	}

	@Override
	public void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay_us,
			double samplingFrequency) {
		pa.set_dynamicParam_st_reception_delay_ch(timeslotIdx, channelIdx, delay_us, samplingFrequency);
	}

	@Override
	public int get_dynamicParam_st_reception_delay_ch_raw(int timeslotIdx, int channelIdx) {
		// The only chunk call that returns a value; the pa setter answers it, so it reports that
		// setter's stored sample count for this timeslot and channel.
		return pa.get_dynamicParam_st_reception_delay_ch_raw(timeslotIdx, channelIdx);
	}

	@Override
	public void set_dynamicParam_st_reception_start_focus_raw(int timeslotIdx, int value) {
		pa.set_dynamicParam_st_reception_start_focus_raw(timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_gain(boolean isPA, boolean isTofd, int timeslotIdx, double gainAna_dB,
			double gainNum1_dB) {
		// With isPA false, the gain still goes to the pa setter, not to conv; isPA and isTofd are
		// passed on for it to use.
		pa.set_dynamicParam_gain(isPA, isTofd, timeslotIdx, gainAna_dB, gainNum1_dB);
	}

	@Override
	public void set_dynamicParam_dg_gain_ajust_value(boolean isPA, int timeslotIdx, double gain_dB) {
		// Same routing as set_dynamicParam_gain: the pa setter receives the adjustment whatever
		// isPA is.
		pa.set_dynamicParam_dg_gain_ajust_value(isPA, timeslotIdx, gain_dB);
	}

	@Override
	public void set_dynamicParam_tcg_point(int timeslotIdx, int pointIdx, double time_us, double gain_dB,
			double samplingFrequency) {
		// initializeTCG in the standard generator calls this once per TCG entry with pointIdx 0,
		// 1, 2 and so on, then sets the count to the number of points written.
		pa.set_dynamicParam_tcg_point(timeslotIdx, pointIdx, time_us, gain_dB, samplingFrequency);
	}

	@Override
	public void set_dynamicParam_tcg_point_qty(int timeslotIdx, int pointCount) {
		pa.set_dynamicParam_tcg_point_qty(timeslotIdx, pointCount);
	}

	@Override
	public void set_fir_coeffs(int[] coeffs, int firId) {
		// Coefficient sets are keyed by firId rather than by timeslot; a timeslot picks its set
		// through set_dynamicParam_fir_coeff_set_id.
		pa.set_fir_coeffs(coeffs, firId);
	}

	@Override
	public void clear_fir_coeffs(int firId) {
		pa.clear_fir_coeffs(firId);
	}

	@Override
	public void set_dynamicParam_fir_e(int timeslotIdx, boolean enabled) {
		pa.set_dynamicParam_fir_e(timeslotIdx, enabled);
	}

	@Override
	public void set_dynamicParam_fir_coeff_set_id(int timeslotIdx, int firId) {
		pa.set_dynamicParam_fir_coeff_set_id(timeslotIdx, firId);
	}

	@Override
	public void set_dynamicParam_fir_mult_coeff(int timeslotIdx, int multCoeff) {
		pa.set_dynamicParam_fir_mult_coeff(timeslotIdx, multCoeff);
	}

	@Override
	public void set_dynamicParam_avm(int timeslotIdx, boolean enabled) {
		pa.set_dynamicParam_avm(timeslotIdx, enabled);
	}

	@Override
	public void set_dynamicParam_avm_iter_nbr(int timeslotIdx, int iterationCount) {
		pa.set_dynamicParam_avm_iter_nbr(timeslotIdx, iterationCount);
	}

	@Override
	public void set_staticOrDynamicParam_iir_e(int idx, boolean enabled) {
		pa.set_staticOrDynamicParam_iir_e(idx, enabled);
	}

	@Override
	public void set_staticParam_saturation_frame_size(int frameSizeInBytes) {
		// initializeSaturation in the standard generator supplies this size from the acquisition
		// information of the settings.
		gateGeneral.set_staticParam_saturation_frame_size(frameSizeInBytes);
	}

	@Override
	public void set_dynamicParam_gate_number_stream(int timeslotIdx, int gateCount) {
		gateGeneral.set_dynamicParam_gate_number_stream(timeslotIdx, gateCount);
	}

	@Override
	public void set_dynamicParam_fb_lossless_gate_select(int timeslotIdx, int gateMask) {
		// The mask is forwarded without any check of which bits are set.
		gateGeneral.set_dynamicParam_fb_lossless_gate_select(timeslotIdx, gateMask);
	}

	@Override
	public void set_dynamicParam_hg_gate_mode(int timeslotIdx, int gateIdx, boolean synchronized_,
			boolean holdLastPeak, TypeSeuil thresholdType, TypeDetection detectionType, boolean enabled) {
		// Every peak gate call goes to gatePeak, keyed by timeslot and gate index; TypeSeuil and
		// TypeDetection are the enums of IChunkGatePeakSetter.
		gatePeak.set_dynamicParam_hg_gate_mode(timeslotIdx, gateIdx, synchronized_, holdLastPeak, thresholdType, detectionType, enabled);
	}

	@Override
	public void set_dynamicParam_hg_gate_id(int timeslotIdx, int gateIdx, int gateId) {
		gatePeak.set_dynamicParam_hg_gate_id(timeslotIdx, gateIdx, gateId);
	}

	@Override
	public void set_dynamicParam_hg_gate_sync_src(int timeslotIdx, int gateIdx, int srcGateIdx) {
		gatePeak.set_dynamicParam_hg_gate_sync_src(timeslotIdx, gateIdx, srcGateIdx);
	}

	@Override
	public void set_dynamicParam_hg_gate_start_depth(int timeslotIdx, int gateIdx, int startSample) {
		gatePeak.set_dynamicParam_hg_gate_start_depth(timeslotIdx, gateIdx, startSample);
	}

	@Override
	public void set_dynamicParam_hg_gate_width(int timeslotIdx, int gateIdx, int sampleCount) {
		gatePeak.set_dynamicParam_hg_gate_width(timeslotIdx, gateIdx, sampleCount);
	}

	@Override
	public void set_dynamicParam_hg_gate_threshold_low(int timeslotIdx, int gateIdx, int threshold) {
		gatePeak.set_dynamicParam_hg_gate_threshold_low(timeslotIdx, gateIdx, threshold);
	}

	@Override
	public void set_dynamicParam_hg_gate_threshold_high(int timeslotIdx, int gateIdx, int threshold) {
		gatePeak.set_dynamicParam_hg_gate_threshold_high(timeslotIdx, gateIdx, threshold);
	}

	@Override
	public void set_dynamicParam_w_id(int timeslotIdx, int gateIdx, int gateId) {
		// Signal gate calls all go to gateSignal, keyed by timeslot and gate index.
		gateSignal.set_dynamicParam_w_id(timeslotIdx, gateIdx, gateId);
	}

	@Override
	public void set_dynamicParam_w_mode(int timeslotIdx, int gateIdx, boolean enabled, boolean synchronized_) {
		gateSignal.set_dynamicParam_w_mode(timeslotIdx, gateIdx, enabled, synchronized_);
	}

	@Override
	public void set_dynamicParam_w_dec_factor(int timeslotIdx, int gateIdx, int decimationFactor) {
		gateSignal.set_dynamicParam_w_dec_factor(timeslotIdx, gateIdx, decimationFactor);
	}

	@Override
	public void set_dynamicParam_w_start_depth(int timeslotIdx, int gateIdx, int startSample) {
		gateSignal.set_dynamicParam_w_start_depth(timeslotIdx, gateIdx, startSample);
	}

	@Override
	public void set_dynamicParam_w_width(int timeslotIdx, int gateIdx, int sampleCount) {
		gateSignal.set_dynamicParam_w_width(timeslotIdx, gateIdx, sampleCount);
	}

	@Override
	public void set_dynamicParam_w_result_width(int timeslotIdx, int gateIdx, int sampleCount) {
		gateSignal.set_dynamicParam_w_result_width(timeslotIdx, gateIdx, sampleCount);
	}

	@Override
	public void set_dynamicParam_sum_mux_pc(int timeslotIdx, Voie_remontee path) {
		// getConvChannel in the standard generator yields values()[channel + 1], since PA holds
		// ordinal 0: conventional channel 2 becomes CONV3.
		sumMux.set_dynamicParam_sum_mux_pc(timeslotIdx, path);
	}

	@Override
	public void set_staticParam_trigger(boolean onCoder, double frequency_Hz, int coderIdx, int coderStep) {
		// ChunkTriggerSetter throws HALInvalidValueException for a frequency of 0 or less unless
		// onCoder, and otherwise writes the 100 MHz divider rounded: 2000 Hz gives 1e8 / 2000 =
		// 50000. On coder it writes 0.
		trigger.set_staticParam_trigger(onCoder, frequency_Hz, coderIdx, coderStep);
	}

	@Override
	public void set_staticParam_coder(int coderIdx, int type, double resolution) {
		// Both coder calls go to the one coder setter, keyed by coderIdx.
		coder.set_staticParam_coder(coderIdx, type, resolution);
	}

	@Override
	public void set_staticParam_coder_simu(int coderIdx, double frequency_Hz) {
		coder.set_staticParam_coder_simu(coderIdx, frequency_Hz);
	}

	@Override
	public void set_staticParam_gain_calibration_pa(int channelIdx, double gain_dB) {
		// initializeTransducerCalibration in the standard generator sends each calibration either
		// here or to the conventional variant below, according to isPhasedArray.
		calibrationPA.set_staticParam_gain_calibration_pa(channelIdx, gain_dB);
	}

	@Override
	public void set_staticParam_gain_calibration_conv(int channelIdx, double gain_dB) {
		// Channel indexes for both calibration kinds come straight from
		// ITransducerCalibration.getChannel, unmodified.
		calibrationConv.set_staticParam_gain_calibration_conv(channelIdx, gain_dB);
	}
}

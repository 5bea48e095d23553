/*
 * Writes TFM imaging settings through the shared IBufferMapper: two global ones at iteration 0 and
 * the rest per timeslot. Flags go through setBoolean. Counts, offsets, masks and pixel quantities
 * are written unsigned as given, the scale factor as a float, and the digitizer delay through
 * SetterTools.toSamples. No method checks ranges or keeps state, so each call simply overwrites
 * its parameter for that timeslot.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.IChunkTFMSetter;

/**
 * Writes the TFM processor's settings; delays after the digitizer are in sampling periods.
 */
public class ChunkTFMSetter implements IChunkTFMSetter {

	/**
	 * Every method writes through this mapper and through nothing else.
	 */
	private final IBufferMapper bufferMapper;

	public ChunkTFMSetter(IBufferMapper bufferMapper) {
		this.bufferMapper = bufferMapper;
	}

	@Override
	public void set_staticParam_tfm_img_qty(int imageCount) {
		// A static parameter, so it is always written at iteration 0, whatever the timeslot count.
		bufferMapper.setUnsignedValue("tfm_img_qty", 0, imageCount);
	}

	@Override
	public void set_staticParam_sum_vm(boolean enabled) {
		bufferMapper.setBoolean("sum_vm", 0, enabled);
	}

	@Override
	public void set_dynamicParam_vm_aperture(int timeslotIdx, int aperture) {
		bufferMapper.setUnsignedValue("vm_aperture", timeslotIdx, aperture);
	}

	@Override
	public void set_dynamicParam_ftp_mode(int timeslotIdx, boolean isTFM) {
		bufferMapper.setBoolean("ftp_mode", timeslotIdx, isTFM);
	}

	@Override
	public void set_dynamicParam_ftp_tofd_mode(int timeslotIdx, boolean enabled) {
		bufferMapper.setBoolean("ftp_tofd_mode", timeslotIdx, enabled);
	}

	@Override
	public void set_dynamicParam_ftp_opt_echoDyn(int timeslotIdx, boolean enabled) {
		bufferMapper.setBoolean("ftp_opt_echoDyn", timeslotIdx, enabled);
	}

	@Override
	public void set_dynamicParam_ftp_opt_multiSalvoes(int timeslotIdx, boolean enabled) {
		bufferMapper.setBoolean("ftp_opt_multiSalvoes", timeslotIdx, enabled);
	}

	@Override
	public void set_dynamicParam_ftp_pci_mode(int timeslotIdx, boolean enabled) {
		bufferMapper.setBoolean("ftp_pci_mode", timeslotIdx, enabled);
	}

	@Override
	public void set_dynamicParam_ftp_nbr_seq(int timeslotIdx, int sequenceCount) {
		// sequenceCount, and timeslotNumber below, are written unchanged; any numbering convention
		// is up to the caller.
		bufferMapper.setUnsignedValue("ftp_nbr_seq", timeslotIdx, sequenceCount);
	}

	@Override
	public void set_dynamicParam_sq_tfm_seq_tsn(int timeslotIdx, int timeslotNumber) {
		bufferMapper.setUnsignedValue("sq_tfm_seq_tsn", timeslotIdx, timeslotNumber);
	}

	@Override
	public void set_dynamicParam_ftp_offset_tofe_tab(int timeslotIdx, int offset) {
		// The table offsets are written raw; no scaling by sample or word size happens here.
		bufferMapper.setUnsignedValue("ftp_offset_tofe_tab", timeslotIdx, offset);
	}

	@Override
	public void set_dynamicParam_ftp_offset_tofr_tab(int timeslotIdx, int offset) {
		bufferMapper.setUnsignedValue("ftp_offset_tofr_tab", timeslotIdx, offset);
	}

	@Override
	public void set_dynamicParam_fb_lossless_tfm_select(int timeslotIdx, int imageMask) {
		// imageMask is written whole, so one call replaces this timeslot's entire selection,
		// unlike the per-channel bit setters below.
		bufferMapper.setUnsignedValue("fb_lossless_tfm_select", timeslotIdx, imageMask);
	}

	@Override
	public void set_dynamicParam_FTP_Digit_delay(int timeslotIdx, double delay_us, double samplingFrequency) {
		// The only unit conversion in this class: the delay in microseconds and the sampling
		// frequency go to SetterTools.toSamples, and the result is stored unsigned.
		bufferMapper.setUnsignedValue("FTP_Digit_delay", timeslotIdx,
				SetterTools.toSamples(bufferMapper, delay_us, samplingFrequency));
	}

	@Override
	public void set_dynamicParam_ftp_tx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		// Goes through SetterTools.setChannelBit with one channel index per call, not with a whole
		// mask.
		SetterTools.setChannelBit(bufferMapper, "ftp_tx_activ_ch", timeslotIdx, channelIdx, isActive);
	}

	@Override
	public void set_dynamicParam_ftp_rx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		// The receive counterpart of ftp_tx_activ_ch; the two are set independently.
		SetterTools.setChannelBit(bufferMapper, "ftp_rx_activ_ch", timeslotIdx, channelIdx, isActive);
	}

	@Override
	public void set_dynamicParam_tfm_data_scale_factor(int timeslotIdx, double scaleFactor) {
		// The cast to float drops precision beyond about seven significant digits before the
		// mapper stores the value.
		bufferMapper.setFloatValue("tfm_data_scale_factor", timeslotIdx, (float) scaleFactor);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_a1(int timeslotIdx, int value) {
		// The pixel counts for each area are written as given. The x counts, z counts and the
		// combined counts in the later setters are separate parameters, and none is derived from
		// the others here.
		bufferMapper.setUnsignedValue("ftp_pixel_qty_x_a1", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_a1(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_z_a1", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_a2(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_x_a2", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_a2(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_z_a2", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_b1(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_x_b1", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_b1(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_z_b1", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_b2(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_x_b2", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_b2(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_z_b2", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_ab2(int timeslotIdx, int value) {
		// ab2 has its own x and z parameters as well as the ftp_pixel_qty_ab2 count set further
		// down.
		bufferMapper.setUnsignedValue("ftp_pixel_qty_x_ab2", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_ab2(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_z_ab2", timeslotIdx, value);
	}

	/**
	 * From here on the parameter names carry no x or z axis.
	 */
	@Override
	public void set_dynamicParam_ftp_pixel_qty_a1(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_a1", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_b1(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_b1", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_a2(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_a2", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_b2(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_b2", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_ab1(int timeslotIdx, int value) {
		// For ab1 this class writes only this axis-free count, and no x or z parameter.
		bufferMapper.setUnsignedValue("ftp_pixel_qty_ab1", timeslotIdx, value);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_ab2(int timeslotIdx, int value) {
		bufferMapper.setUnsignedValue("ftp_pixel_qty_ab2", timeslotIdx, value);
	}
}

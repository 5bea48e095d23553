/*
 * Declares the setters that write the TFM processor's settings, which
 * IGenericFwTFMSettingsBufferWriter combines with the generic chunk setters into one buffer
 * writer. Static parameters take only a value. Dynamic ones take a timeslot index first, so each
 * timeslot is set on its own. The interface itself imposes no order of calls.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

/**
 * Writes the TFM (total focusing method) settings of the firmware's TFM processor (ftp).
 */
public interface IChunkTFMSetter {

	void set_staticParam_tfm_img_qty(int imageCount);

	/**
	 * FMC mode: the sum is bypassed and every reception channel is streamed.
	 */
	void set_staticParam_sum_vm(boolean enabled);

	/**
	 * Like every dynamic setter below, this one is keyed by timeslot, so one call sets the value
	 * for one timeslot only.
	 */
	void set_dynamicParam_vm_aperture(int timeslotIdx, int aperture);

	void set_dynamicParam_ftp_mode(int timeslotIdx, boolean isTFM);

	void set_dynamicParam_ftp_tofd_mode(int timeslotIdx, boolean enabled);

	void set_dynamicParam_ftp_opt_echoDyn(int timeslotIdx, boolean enabled);

	void set_dynamicParam_ftp_opt_multiSalvoes(int timeslotIdx, boolean enabled);

	void set_dynamicParam_ftp_pci_mode(int timeslotIdx, boolean enabled);

	void set_dynamicParam_ftp_nbr_seq(int timeslotIdx, int sequenceCount);

	void set_dynamicParam_sq_tfm_seq_tsn(int timeslotIdx, int timeslotNumber);

	/**
	 * Byte offset of the table in the TOF buffer.
	 */
	void set_dynamicParam_ftp_offset_tofe_tab(int timeslotIdx, int offset);

	void set_dynamicParam_ftp_offset_tofr_tab(int timeslotIdx, int offset);

	void set_dynamicParam_fb_lossless_tfm_select(int timeslotIdx, int imageMask);

	/**
	 * The delay is passed in microseconds together with the sampling frequency rather than as an
	 * already converted count.
	 */
	void set_dynamicParam_FTP_Digit_delay(int timeslotIdx, double delay_us, double samplingFrequency);

	/**
	 * One call per timeslot and channel: a channel's emission activity is switched by its index,
	 * so activating n channels takes n calls.
	 */
	void set_dynamicParam_ftp_tx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

	/**
	 * Reception counterpart of the previous setter, also one call per timeslot and channel.
	 */
	void set_dynamicParam_ftp_rx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

	void set_dynamicParam_tfm_data_scale_factor(int timeslotIdx, double scaleFactor);

	/**
	 * Pixel counts are set one axis (x or z) and one group (a1, a2, b1, b2, ab2) per call.
	 */
	void set_dynamicParam_ftp_pixel_qty_x_a1(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_z_a1(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_x_a2(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_z_a2(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_x_b1(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_z_b1(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_x_b2(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_z_b2(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_x_ab2(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_z_ab2(int timeslotIdx, int value);

	/**
	 * These counts carry no axis suffix and cover the groups a1, b1, a2, b2, ab1 and ab2, ab1
	 * having no per-axis setter above.
	 */
	void set_dynamicParam_ftp_pixel_qty_a1(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_b1(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_a2(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_b2(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_ab1(int timeslotIdx, int value);

	void set_dynamicParam_ftp_pixel_qty_ab2(int timeslotIdx, int value);
}

/*
 * Writes the conventional-channel acquisition settings into named parameters held by a buffer
 * mapper. The constructor reads parameter counts from the mapper and limits from the platform
 * properties once, and caches them as final fields. Each setter then checks its input, converts it
 * to firmware units and writes one value. Bitmask parameters are read, changed and written back,
 * so calls for different channels or timeslots do not erase each other's bits.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;

public class ChunkDigitizationConvSetter implements IChunkDigitizationConvSetter {
	
	private final IBufferMapper bufferMapper;

	
	
	/**
	 * Count of "hv_pulse_voltage_conv" parameters: a count of 1 means a single parameter with no
	 * suffix, and any other count means numbered per-group names.
	 */
	private final int hv_pulse_voltage_conv_count;
	private final int conv_rx_count;
	
	private final int min_voltage_cv;
	private final int max_voltage_cv;
	
	private final boolean blanking_available;
	private final boolean vca_power_down_available;
	
	public ChunkDigitizationConvSetter(final IPlatformProperties platformProperties, final IBufferMapper bufferMapper){
		this.bufferMapper = bufferMapper;

		hv_pulse_voltage_conv_count = bufferMapper.countParam("hv_pulse_voltage_conv");
		
		// Ceil and floor keep the allowed integer range inside fractional platform limits, e.g.
		// 10.2 to 99.8 becomes 11 to 99.
		this.min_voltage_cv = (int)Math.ceil(platformProperties.getConvPulseTensionMinSettingFw());
		this.max_voltage_cv = (int)Math.floor(platformProperties.getConvPulseTensionMaxSettingFw());
		
		this.conv_rx_count = platformProperties.getCountOfConvChannelReceptionMax();

		// Optional features count as present only when the mapper reports exactly one parameter of
		// each required name.
		blanking_available = bufferMapper.countParam("cv_vca2615_blanking_delay") == 1;
		vca_power_down_available = bufferMapper.countParam("cv_vca2615_vga_pwd") == 1 && bufferMapper.countParam("cv_vca2615_lnp_pwd") == 1;

	}


	@Override
	public void set_staticParam_hv_pulse_voltage_conv(final int groupIdx, final int voltage) {
		// Both bounds are inclusive.
		if (voltage < min_voltage_cv || voltage > max_voltage_cv){
			throw new HALInvalidValueException("hv_pulse_voltage_conv", voltage);
		}
		if (hv_pulse_voltage_conv_count == 1) {
			if (groupIdx != 0) {
				throw new HALInvalidValueException("Only one group conv ht !");
			}
			bufferMapper.setUnsignedValue("hv_pulse_voltage_conv", 0, voltage);
		} else {
			// Group 0 maps to suffix 1, group 1 to suffix 2, and so on.
			bufferMapper.setUnsignedValue("hv_pulse_voltage_conv"+(groupIdx+1), 0, voltage);
		}
		
	}

	/**
	 * Ordinals match the divider of 100 MHz minus one. Only the constant count is read, to clamp
	 * the coefficient.
	 */
	private enum Freq_echantillonnage {
		F100MHZ, // (eqv. div1 : 100MHz )
		F50MHZ,  // (eqv. div2 : 50MHz )
		F33MHZ,  // (eqv. div3 : 33.33MHz )
		F25MHZ,  // (eqv. div4 : 25MHz )
		F20MHZ,  // (eqv. div5 : 20MHz )
		F16MHZ,  // (eqv. div6 : 16.67MHz )
		F14MHZ,  // (eqv. div7 : 14.29MHz )
		F12MHZ,  // (eqv. div8 : 12.5MHz )
		F11MHZ,  // (eqv. div9 : 11.11MHz )
		F10MHZ,  // (eqv. div10 : 10MHz )
		F9MHZ,   // (eqv. div11 : 9.09MHz )
		F8MHZ,   // (eqv. div12 : 8.33MHz )
		F7MHZ;   // (eqv. div13 : 7.69MHz )
	}
	
	private int getSamplingCoeff(final double freq) {
		// The coefficient is 100/freq minus one, clamped to 0..12. For example, a result of 19
		// becomes 12, the last ordinal, and a negative result becomes 0.
		int coeff = bufferMapper.round(100.0 / freq, 1) - 1;
		if (coeff<0) {
			coeff = 0;
		} else if (coeff >= Freq_echantillonnage.values().length) {
			coeff = Freq_echantillonnage.values().length - 1;
		}
		return coeff;
	}
	
	@Override
	public void set_staticParam_gl_sampling_cv(final int channelIdx,final double freq) {
		bufferMapper.setUnsignedValue("gl_sampling_cv"+(channelIdx+1), 0, getSamplingCoeff(freq));
	}
	
	@Override
	public void set_dynamicParam_pg_conv_activ_ch(final int timeslotIdx, final int channelIdx, final boolean isActive) {
		// Read-modify-write of the timeslot's channel bitmask, so the bits of other channels are
		// kept.
		int currentVal = bufferMapper.getUnsignedParam("pg_conv_activ_ch", timeslotIdx);
		if (isActive) {
			currentVal |= 1 << channelIdx;
		} else {
			currentVal &= ~(1 << channelIdx);
		}

		bufferMapper.setUnsignedValue("pg_conv_activ_ch", timeslotIdx, currentVal);
	}

	@Override
	public void set_dynamicParam_pg_pulse_width_conv(int timeslotIdx, int channelIdx, double pulsewidth_ns) {
		bufferMapper.setUnsignedValue("pg_pulse_width_conv" + (channelIdx + 1), timeslotIdx,
				bufferMapper.round(pulsewidth_ns, 2.5));

		// The blanking delay is written only while it is still zero for this timeslot. The first
		// pulse width set therefore decides it, and later calls leave it unchanged. Its value is
		// 400 plus the pulse width, rounded with step 10.
		if (blanking_available && bufferMapper.getUnsignedParam("cv_vca2615_blanking_delay", timeslotIdx) == 0) {
			bufferMapper.setUnsignedValue("cv_vca2615_blanking_delay", timeslotIdx,
					bufferMapper.round(400 + pulsewidth_ns, 10));
		}
	}

	@Override
	public void set_dynamicParam_loisRetardEmission_cv(int timeslotIdx, int channelIdx, double delay) {
		// The delay is scaled by 1000 and then rounded with the same 2.5 step used for pulse
		// widths.
		bufferMapper.setUnsignedValue("pg_start_pulse_conv" + (channelIdx + 1), timeslotIdx,
				bufferMapper.round(delay * 1000, 2.5));
	}

	@Override
	public void set_dynamicParam_conv_pipe_delay(final int timeslotIdx, final double time_us, double samplingFrequency) {
		// The sampling period in 10 ns units is truncated to an int. For example, at 25 MHz it is
		// 4, so time_us 2 gives 200/4 + 0.5 = 50.5, which is cast to 50.
		int periode_10ns = (int) (1 / samplingFrequency * 100);
		int delayCorrected = (int) (time_us * 100 / periode_10ns + 0.5);
		bufferMapper.setUnsignedValue("conv_pipe_delay", timeslotIdx, delayCorrected);
	}
	
	@Override
	public void set_staticParam_conv_attenuator(final int channelIdx, boolean enabled) {
		if(channelIdx<0 || channelIdx>=this.conv_rx_count){
			throw new HALInvalidValueException("conv_attenuator: channelIdx", channelIdx);
		}
		int convAttn = bufferMapper.getUnsignedParam("conv_attn", 0);
		int mask = 1<<channelIdx;
		// Only the low four bits are kept, one per channel.
		int convAttnNewValue = (enabled ? (convAttn | mask) : (convAttn & ~mask)) & 0xF;
		bufferMapper.setUnsignedValue("conv_attn", 0, convAttnNewValue);
	}

	@Override
	public void set_staticParam_conv_enable_vca(final boolean enabled) {

		// When the power-down parameters are absent, the call does nothing.
		if (vca_power_down_available) {
			bufferMapper.setBoolean("cv_vca2615_vga_pwd", 0, enabled);
			bufferMapper.setBoolean("cv_vca2615_lnp_pwd", 0, enabled);
		}
	}

}

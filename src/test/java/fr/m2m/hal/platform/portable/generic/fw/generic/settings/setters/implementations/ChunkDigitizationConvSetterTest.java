/*
 * Drives ChunkDigitizationConvSetter against small mappings that mapper writes to a fresh folder,
 * with a stub platform supplying the voltage range and the conventional channel count the setter
 * checks against. The first test covers value conversions, channel bit masks and range refusals on
 * one shared voltage field; the second uses per-channel voltage fields and leaves out optional
 * parameters to show which writes the setter skips.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupGenerator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChunkDigitizationConvSetterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Pulse voltage 10.2..99.8 V and 6 conventional receive channels, limits the shipped platform does not have. */
	private static final IPlatformProperties PLATFORM = new IPlatformProperties() {
		public int getCountOfPAChannelMax() { return 0; }
		public int getCountOfPAChannelEmissionMax() { return 0; }
		public int getCountOfPAChannelReceptionMax() { return 0; }
		// Six channels: attenuator channel 5 is accepted while 6 and -1 are refused.
		public int getCountOfConvChannelReceptionMax() { return 6; }
		// With 10.2 and 99.8 as bounds, 11 V passes while 10 V and 100 V are refused.
		public double getConvPulseTensionMinSettingFw() { return 10.2; }
		public double getConvPulseTensionMaxSettingFw() { return 99.8; }
		public long getFifoMemorySize() { return 0; }
	};

	/**
	 * Each call takes a new folder, so one test may build several mappings; staticParams and
	 * timeslotParams are appended as is, so each of their lines must end with a newline.
	 */
	private BufferMapperSupport mapper(String staticParams, String timeslotParams) throws Exception {
		File dir = tmp.newFolder();
		File groups = new File(dir, "groups.csv");
		File settings = new File(dir, "settings.csv");
		Files.write(groups.toPath(), "st;1\nts;timeslot\n".getBytes());
		Files.write(settings.toPath(), ("st;gl_sampling_cv1;0;4;UNSIGNED;0\nst;conv_attn;4;8;UNSIGNED;0\n" + staticParams
				+ "ts;pg_conv_activ_ch;0;8;UNSIGNED;0\nts;pg_pulse_width_conv1;8;8;UNSIGNED;0\n" + timeslotParams).getBytes());
		BufferMapperSupport mapper = new BufferMapperSupport(new GroupGenerator(groups, settings));
		// Two timeslots, so the dynamic setters can address timeslot 1.
		mapper.initializeWithDefaultValues(2);
		return mapper;
	}

	@Test
	public void writesConvSettings() throws Exception {
		// One unnumbered voltage field shared by all channels, both VCA power-down flags and a
		// blanking delay per timeslot.
		BufferMapperSupport mapper = mapper("st;hv_pulse_voltage_conv;0;8;UNSIGNED;0\n"
				+ "st;cv_vca2615_vga_pwd;8;1;BOOLEAN;0\nst;cv_vca2615_lnp_pwd;9;1;BOOLEAN;0\n",
				"ts;cv_vca2615_blanking_delay;16;16;UNSIGNED;0\n");
		ChunkDigitizationConvSetter setter = new ChunkDigitizationConvSetter(PLATFORM, mapper);

		setter.set_staticParam_hv_pulse_voltage_conv(0, 11);
		// 25 is stored as code 3; further down 1000 gives 0 and 1 gives 12.
		setter.set_staticParam_gl_sampling_cv(0, 25);
		// Setting channels 1 and 3 and then clearing 1 leaves only bit 3 in timeslot 1, while
		// timeslot 0 keeps 0.
		setter.set_dynamicParam_pg_conv_activ_ch(1, 1, true);
		setter.set_dynamicParam_pg_conv_activ_ch(1, 3, true);
		setter.set_dynamicParam_pg_conv_activ_ch(1, 1, false);
		// The second width wins in the pulse field: 200 is stored as 80, as 100 is stored as 40 in
		// the other test, a ratio of 2.5.
		setter.set_dynamicParam_pg_pulse_width_conv(0, 0, 100);
		setter.set_dynamicParam_pg_pulse_width_conv(0, 0, 200);
		// Enabling the VCA writes 1 to both power-down flags in this mapping.
		setter.set_staticParam_conv_enable_vca(true);

		assertEquals(11, mapper.getUnsignedParam("hv_pulse_voltage_conv", 0));
		assertEquals(3, mapper.getUnsignedParam("gl_sampling_cv1", 0));
		assertEquals(0b1000, mapper.getUnsignedParam("pg_conv_activ_ch", 1));
		assertEquals(0, mapper.getUnsignedParam("pg_conv_activ_ch", 0));
		assertEquals(80, mapper.getUnsignedParam("pg_pulse_width_conv1", 0));
		// set by the first pulse width only: (400 + 100) / 10
		assertEquals(50, mapper.getUnsignedParam("cv_vca2615_blanking_delay", 0));
		assertEquals(1, mapper.getUnsignedParam("cv_vca2615_vga_pwd", 0));
		assertEquals(1, mapper.getUnsignedParam("cv_vca2615_lnp_pwd", 0));

		assertThrows(HALInvalidValueException.class, () -> setter.set_staticParam_hv_pulse_voltage_conv(0, 10));
		assertThrows(HALInvalidValueException.class, () -> setter.set_staticParam_hv_pulse_voltage_conv(0, 100));
		// Channel 1 is refused although 50 V is in range; the numbered mapping of the next test
		// accepts it.
		assertThrows(HALInvalidValueException.class, () -> setter.set_staticParam_hv_pulse_voltage_conv(1, 50));

		setter.set_staticParam_gl_sampling_cv(0, 1000);
		assertEquals(0, mapper.getUnsignedParam("gl_sampling_cv1", 0));
		setter.set_staticParam_gl_sampling_cv(0, 1);
		assertEquals(12, mapper.getUnsignedParam("gl_sampling_cv1", 0));

		// Channel 1 sets bit 1 and clearing it brings conv_attn back to 0, while channel 5 is
		// accepted but leaves conv_attn at 0b10.
		setter.set_staticParam_conv_attenuator(1, true);
		setter.set_staticParam_conv_attenuator(5, true);
		assertEquals(0b10, mapper.getUnsignedParam("conv_attn", 0));
		setter.set_staticParam_conv_attenuator(1, false);
		assertEquals(0, mapper.getUnsignedParam("conv_attn", 0));
		assertThrows(HALInvalidValueException.class, () -> setter.set_staticParam_conv_attenuator(6, true));
		assertThrows(HALInvalidValueException.class, () -> setter.set_staticParam_conv_attenuator(-1, true));
	}

	@Test
	public void numberedVoltagesAndMissingOptionalParameters() throws Exception {
		// Voltage fields numbered per channel, only the VGA power-down flag, and no timeslot
		// extras, so no blanking delay field.
		BufferMapperSupport mapper = mapper("st;hv_pulse_voltage_conv1;12;8;UNSIGNED;0\nst;hv_pulse_voltage_conv2;20;8;UNSIGNED;0\n"
				+ "st;cv_vca2615_vga_pwd;28;1;BOOLEAN;0\n", "");
		ChunkDigitizationConvSetter setter = new ChunkDigitizationConvSetter(PLATFORM, mapper);

		// Channel 1 goes to hv_pulse_voltage_conv2, so names count from 1, and the other channel's
		// field keeps 0.
		setter.set_staticParam_hv_pulse_voltage_conv(1, 60);
		assertEquals(60, mapper.getUnsignedParam("hv_pulse_voltage_conv2", 0));
		assertEquals(0, mapper.getUnsignedParam("hv_pulse_voltage_conv1", 0));
		// no blanking parameter: only the pulse width is written
		setter.set_dynamicParam_pg_pulse_width_conv(0, 0, 100);
		assertEquals(40, mapper.getUnsignedParam("pg_pulse_width_conv1", 0));
		// lnp_pwd missing: VCA power-down is not written
		setter.set_staticParam_conv_enable_vca(true);
		assertEquals(0, mapper.getUnsignedParam("cv_vca2615_vga_pwd", 0));
	}
}

/*
 * Builds the TFM settings buffer writer from the Gen2 platform properties and the FWTFM groups.csv
 * and settings.csv mappings. It sets the header fields and two block table entries, then reads the
 * raw buffer back to check the byte offset of each value.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import static org.junit.Assert.assertEquals;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupGenerator;
import fr.m2m.hal.platform.portable.generic.gen2.PlatformGekkoGen2Properties;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Test;

public class GenericFwTFMSettingsBufferWriterTest {

	/**
	 * The firmware reads the header and the block table at fixed places: the
	 * shipped mapping files must lay them out there.
	 */
	@Test
	public void headerAndBlockTableAtFixedPlaces() {
		File fw = new File("src/main/hal/Gen2/FWTFM");
		PlatformGekkoGen2Properties platform = new PlatformGekkoGen2Properties();
		platform.load(new File("src/main/hal/Gen2/platform.properties"));
		GenericFwTFMSettingsBufferWriter w = new GenericFwTFMSettingsBufferWriter(platform,
				new BufferMapperSupport(new GroupGenerator(new File(fw, "groups.csv"), new File(fw, "settings.csv"))));
		w.initializeWithDefaultValues(3);
		w.set_staticParam_settings_id((short) 0x1234, (short) -2);
		w.set_staticParam_frame_size(4096);
		w.set_staticParam_block_qty(2);
		w.set_staticParam_block(0, 1, 0, 2, 3, 128, 600);
		w.set_staticParam_block(63, 4, 1, 0, 1, 728, 128);
		ByteBuffer b = w.getBuff();
		// The two shorts share the first int: 0x1234 sits in its low 16 bits and -2, that is
		// 0xFFFE, in its high 16 bits, as this buffer reads them.
		assertEquals(0xFFFE1234, b.getInt(0));
		assertEquals(4096, b.getInt(4));
		assertEquals(2, b.getInt(8));
		// The block table starts at byte 12, after three 4-byte header ints; each entry is six
		// ints, 24 bytes, and entry 0 is checked field by field.
		int[] first = {1, 0, 2, 3, 128, 600};
		for (int i = 0; i < 6; i++) {
			assertEquals(first[i], b.getInt(12 + 4 * i));
		}
		// Entry 63 starts at 12 + 63 * 24 = 1524; its first field is at that offset and its sixth
		// at offset 20 inside the entry.
		assertEquals(4, b.getInt(12 + 63 * 24));
		assertEquals(128, b.getInt(12 + 63 * 24 + 20));
	}
}

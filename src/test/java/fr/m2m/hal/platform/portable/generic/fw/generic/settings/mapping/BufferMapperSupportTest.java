/*
 * Exercises BufferMapperSupport over a GroupGenerator that reads two semicolon files: groups give
 * a name and an iteration count or the word timeslot, and settings give group, name, bit offset,
 * bit width, type and default. The first test writes and reads each type, reinitialises for one
 * and then three timeslots, exports in three formats and reloads edited files through
 * updateGroups, so each step depends on the state the one before leaves. The second test checks
 * refusals of out-of-range values, wrong types, unknown names and malformed files.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferMapperSupportTest
{
	/**
	 * Gives each test its own empty directory, so files written by write never carry over between
	 * the two tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lines starting with # are skipped; the defaults 7, 1, 1.5, 5 and 0 are what
	 * initializeWithDefaultValues puts back, and the ts line is later edited from 5 to 6 by plain
	 * string replacement.
	 */
	private static final String SETTINGS = "# group;name;offsetBits;nbBits;type;default\n"
		+ "head;u8;0;8;UNSIGNED;7\nhead;s8;8;8;SIGNED;-3\nhead;b;16;1;BOOLEAN;1\nhead;f;0;32;FLOAT;1.5\n"
		+ "ts;val;0;16;UNSIGNED;5\narr;n1;0;32;SIGNED;0\narr;n2;0;32;UNSIGNED;0\n";

	/**
	 * Creates or overwrites the file, which lets the first test rewrite groups.csv and
	 * settings.csv under the same File objects before calling updateGroups.
	 */
	private File write(String name, String content) throws Exception
	{
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	@Test
	public void mapsCsvGroupsToBuffer() throws Exception
	{
		File groups = write("groups.csv", "# name;iterations\nhead;1\nts;timeslot\narr;2\n");
		File settings = write("settings.csv", SETTINGS);
		BufferMapperSupport mapper = new BufferMapperSupport(new GroupGenerator(groups, settings));

		// head 8 + ts 4 + arr 2 x 8 = 28 bytes, padded to 32
		assertEquals(32, mapper.getSettingsSize());
		// The default -3 is already readable right after construction, before any
		// initializeWithDefaultValues call.
		assertEquals(-3, mapper.getSignedParam("s8", 0));
		mapper.setUnsignedValue("u8", 0, 200);
		mapper.setSignedValue("s8", 0, -100);
		mapper.setBoolean("b", 0, false);
		mapper.setFloatValue("f", 0, -2.25f);
		mapper.setSignedArray("n1", new int[] { -1, -2 });
		// 0xFFFFFFFF is the int -1; the unsigned setter takes it as the full 32-bit pattern and
		// the getter returns the same int.
		mapper.setUnsignedValue("n2", 1, 0xFFFFFFFF);
		assertEquals(200, mapper.getUnsignedParam("u8", 0));
		// -100 fits the 8 signed bits and is stored as the byte 0x9C (256 - 100 = 156), which the
		// raw word check below expects just above u8's 200.
		assertEquals(-100, mapper.getSignedParam("s8", 0));
		assertEquals(0, mapper.getUnsignedParam("b", 0));
		// Floats are kept as raw bits, so the unsigned getter returns the bit pattern, which is
		// converted back here.
		assertEquals(-2.25f, Float.intBitsToFloat(mapper.getUnsignedParam("f", 0)), 0);
		assertEquals(-2, mapper.getSignedParam("n1", 1));
		assertEquals(0xFFFFFFFF, mapper.getUnsignedParam("n2", 1));
		// u8 and s8 share the first word
		assertEquals(200 | (0x9C << 8), mapper.getBuffer().getInt(0));

		ByteBuffer before = mapper.getBuffer();
		// Same timeslot count: the buffer object is reused and the fields return to their
		// defaults, n1 included after being set to -2.
		mapper.initializeWithDefaultValues(1);
		assertSame(before, mapper.getBuffer());
		assertEquals(7, mapper.getUnsignedParam("u8", 0));
		assertEquals(1, mapper.getUnsignedParam("b", 0));
		assertEquals(1.5f, Float.intBitsToFloat(mapper.getUnsignedParam("f", 0)), 0);
		assertEquals(0, mapper.getSignedParam("n1", 1));

		// Three timeslots add 2 x 4 bytes: 36 bytes padded to 40, so a new buffer is allocated.
		mapper.initializeWithDefaultValues(3);
		assertNotSame(before, mapper.getBuffer());
		assertEquals(40, mapper.getSettingsSize());
		assertEquals(5, mapper.getUnsignedParam("val", 2));

		File txt = tmp.newFile("s.txt");
		File old = tmp.newFile("s.old.txt");
		File bin = tmp.newFile("s.bin");
		// The text export leaves out the group passed in, here arr: 4 head lines plus 3 timeslot
		// lines give 7, written as group;iteration;name;value.
		mapper.exportSettingsInTxtFormat(txt, "arr");
		mapper.exportSettingsInTxtFormatOld(old);
		mapper.exportSettingsInBinaryFile(bin);
		List<String> lines = Files.readAllLines(txt.toPath());
		assertEquals("head;0;s8;-3", lines.get(1));
		assertEquals("ts;2;val;5", lines.get(6));
		assertEquals(7, lines.size());
		// The older format writes one name[index]=value line per value.
		assertTrue(Files.readAllLines(old.toPath()).contains("n2[1]=0"));
		// The binary file is the whole buffer, the 40 bytes of getSettingsSize.
		assertEquals(40, bin.length());

		write("groups.csv", "head;1\nts;timeslot\narr;3\n");
		write("settings.csv", SETTINGS.replace("ts;val;0;16;UNSIGNED;5", "ts;val;0;16;UNSIGNED;6"));
		// updateGroups rereads both files: the timeslot count goes back to one and val takes its
		// new default 6, while arr's third iteration gives 8 + 4 + 24 = 36 bytes, still padded to
		// 40.
		mapper.updateGroups();
		assertEquals(1, mapper.getTimeslotCount());
		assertEquals(40, mapper.getSettingsSize());
		assertEquals(6, mapper.getUnsignedParam("val", 0));
		assertEquals(0, mapper.getSignedParam("n1", 2));
	}

	@Test
	public void rejectsValuesAndFilesOutOfRules() throws Exception
	{
		File groups = write("groups.csv", "head;1\nts;timeslot\narr;2\n");
		BufferMapperSupport mapper = new BufferMapperSupport(new GroupGenerator(groups, write("settings.csv", SETTINGS)));

		// Counts names made of the prefix followed by digits: u8 for u, n1 and n2 for n, but val
		// does not count for va.
		assertEquals(1, mapper.countParam("u"));
		assertEquals(2, mapper.countParam("n"));
		assertEquals(0, mapper.countParam("va"));
		// 7.4 / 2.5 = 2.96, which comes back as 3.
		assertEquals(3, mapper.round(7.4, 2.5));
		// Eight unsigned bits take 0 to 255 and eight signed bits -128 to 127; values just outside
		// are invalid values, not internal errors.
		assertThrows(HALInvalidValueException.class, () -> mapper.setUnsignedValue("u8", 0, 256));
		assertThrows(HALInvalidValueException.class, () -> mapper.setUnsignedValue("u8", 0, -1));
		assertThrows(HALInvalidValueException.class, () -> mapper.setSignedValue("s8", 0, 128));
		assertThrows(HALInvalidValueException.class, () -> mapper.setSignedValue("s8", 0, -129));
		// Without initializeWithDefaultValues(n) the mapper has a single timeslot, so val index 1
		// is refused.
		assertThrows(HALInvalidValueException.class, () -> mapper.setUnsignedValue("val", 1, 0));
		// Type and name mistakes are internal errors rather than invalid values.
		assertThrows(HALInternalException.class, () -> mapper.setFloatValue("u8", 0, 1f));
		assertThrows(HALInternalException.class, () -> mapper.getUnsignedParam("nope", 0));
		assertThrows(HALInternalException.class, () -> mapper.initializeWithDefaultValues());

		// The iteration column must be a number or timeslot; the generator refuses the file at
		// construction.
		assertThrows(HALInternalException.class,
			() -> new GroupGenerator(write("g2.csv", "head;many\n"), write("s2.csv", SETTINGS)));
		// Unlike every field of SETTINGS, this one runs from bit 24 to bit 39, and the generator
		// refuses it at construction.
		assertThrows(HALInternalException.class,
			() -> new GroupGenerator(groups, write("s3.csv", "head;x;24;16;UNSIGNED;0\n")));
		// INT is not one of UNSIGNED, SIGNED, BOOLEAN or FLOAT.
		assertThrows(HALInternalException.class,
			() -> new GroupGenerator(groups, write("s4.csv", "head;x;0;8;INT;0\n")));
		// a group of the groups file with no parameter
		assertThrows(HALInternalException.class, () -> new BufferMapperSupport(
			new GroupGenerator(write("g5.csv", "head;1\nts;timeslot\nother;1\n"), write("s5.csv", SETTINGS))));
	}
}

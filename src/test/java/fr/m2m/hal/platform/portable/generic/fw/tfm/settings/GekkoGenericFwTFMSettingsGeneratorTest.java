/*
 * Tests the TFM settings generator through the Fixture of the generic generator test, whose static
 * helpers init, settings and pa build the settings data. tfm builds a TFM salvo with a filled TOF
 * table; the tests then configure the generator and read mapper fields back: the header without
 * salvos, boost thinning, the split of TOF rows between two zones, the FMC rules and partial
 * updates, and the TOF table offsets and export files.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import static fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGeneratorTest.*;
import static org.junit.Assert.*;

import fr.m2m.hal.exceptions.*;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGeneratorTest.Fixture;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.settings.data.implementations.*;
import fr.m2m.hal.settings.data.interfaces.*;
import fr.m2m.hal.settings.data.interfaces.partial.*;

import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.util.List;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class GekkoGenericFwTFMSettingsGeneratorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * JUnit makes a new instance per test, so each test starts with a fresh generator and mapper.
   */
  private final Fixture f = new Fixture();

  /** Every TOF (us) of the table is tof. */
  static SalvoTFM tfm(int timeslots, int tofX, int tofY, float tof, boolean identical) {
    SalvoTFM s = init(new SalvoTFM(), 50);
    s.tofXCount = tofX;
    s.tofYCount = tofY;
    // Pixel counts are four times the TOF counts, the ratio the dimension check in
    // tfmAreaZonesAndDimensionCheck relies on.
    s.pixelXCount = 4 * tofX;
    s.pixelYCount = 4 * tofY;
    s.isPixelDataEnabled = true;
    s.isTOFERIdentical = identical;
    // 8 bytes, two floats, per TOF cell, doubled when emission and reception tables differ; native
    // order, the same order the export test uses to read the files back.
    s.tof = ByteBuffer.allocate(8 * tofX * tofY * (identical ? 1 : 2)).order(ByteOrder.nativeOrder());
    while (s.tof.hasRemaining()) {
      s.tof.putFloat(tof);
    }
    // Puts the position back to 0 after filling, so the generator reads the whole table.
    s.tof.flip();
    for (int t = 0; t < timeslots; t++) {
      TimeslotTFM ts = new TimeslotTFM();
      // Emission alternates between elements 0 and 1 from one timeslot to the next; reception uses
      // both in each timeslot.
      ts.emissionDelays.put(t % 2, 0.);
      ts.receptionDelays.put(0, 0.);
      ts.receptionDelays.put(1, 0.);
      s.timeslots.add(ts);
    }
    return s;
  }

  @Test
  public void headerOnlySettingsWithoutSalvo() {
    f.generator.configure(settings());
    // No salvo: the header still declares 2 timeslots and one image of 8 by 8 pixels.
    assertEquals(2, f.mapper.getUnsignedParam("sq_time_slot_number", 0));
    assertEquals(1, f.mapper.getUnsignedParam("tfm_img_qty", 0));
    assertArrayEquals(new int[] {8, 8}, f.values("ftp_pixel_qty_z_ab2", 2));
    // Header and 2 table entries (68), the trigger block (24), the 8x8 image (128).
    assertEquals(2, f.mapper.getUnsignedParam("block_qty", 0));
    assertEquals(220, f.mapper.getUnsignedParam("frame_size", 0));
  }

  @Test
  public void boostKeepsOneEmissionInFour() {
    // Eight timeslots with boost give 8 / 4 = 2 timeslots and a data scale factor of 4.
    SalvoTFM s = tfm(8, 2, 2, 1, true);
    s.isBoostEnabled = true;
    f.generator.configure(settings(s));
    assertEquals(2, f.mapper.getUnsignedParam("sq_time_slot_number", 0));
    assertArrayEquals(new int[] {1, 1}, f.values("ftp_nbr_seq", 2));
    assertEquals(4f, Float.intBitsToFloat(f.mapper.getUnsignedParam("tfm_data_scale_factor", 0)), 0);
  }

  @Test
  public void tfmAreaZonesAndDimensionCheck() {
    // Zone A holds 512 / 4 = 128 TOF rows of the 200, zone B the other 72.
    SalvoTFM s = tfm(2, 4, 200, 1, true);
    f.generator.configure(settings(s));
    // z_a1 + z_b1 = 128 + 72 = 200 TOF rows; z_a2 = 128 x 4 - 1 = 511, z_b2 = 72 x 4 = 288 and
    // z_ab2 = 200 x 4 = 800 pixel rows.
    assertEquals(List.of(128, 511, 72, 288, 800), List.of(f.mapper.getUnsignedParam("ftp_pixel_qty_z_a1", 1),
        f.mapper.getUnsignedParam("ftp_pixel_qty_z_a2", 1), f.mapper.getUnsignedParam("ftp_pixel_qty_z_b1", 1),
        f.mapper.getUnsignedParam("ftp_pixel_qty_z_b2", 1), f.mapper.getUnsignedParam("ftp_pixel_qty_z_ab2", 1)));
    // 801 pixel rows no longer match four per TOF row, and configure refuses it.
    s.pixelYCount = 801;
    assertThrows(HALInternalException.class, () -> f.generator.configure(settings(s)));
  }

  @Test
  public void fmcConstraintsAndPartialsOnTfmSalvo() {
    SalvoTFM fmc = tfm(2, 2, 2, 1, true);
    fmc.isFMCEnabled = true;
    // An FMC salvo is refused next to a second salvo and with a band-pass FIR; the default FIR is
    // accepted.
    assertThrows(HALException.class, () -> f.generator.configure(settings(fmc, tfm(2, 2, 2, 1, true))));
    fmc.fir = new FIR(EFIRMode.FIR_BANDPASS, 1, 10);
    assertThrows(HALException.class, () -> f.generator.configure(settings(fmc)));
    fmc.fir = new FIR();
    f.generator.configure(settings(fmc));
    // FMC adds one block, 3 instead of the 2 of the header test, and sets sum_vm and vm_aperture
    // to 1 in both timeslots.
    assertEquals(1, f.mapper.getUnsignedParam("sum_vm", 0));
    assertArrayEquals(new int[] {1, 1}, f.values("vm_aperture", 2));
    assertEquals(3, f.mapper.getUnsignedParam("block_qty", 0));

    ISettingsGeneratorPortable g = f.generator;
    // Turning FMC off for salvo 0 through a partial update clears sum_vm and brings the block
    // count back to 2.
    g.configurePartial(new IPartialSettingsDataStreamEnabled() {
      public int getSalvoIdx() { return 0; }
      public boolean isFMCEnabled() { return false; }
      public boolean isPixelDataEnabled() { return true; }
    });
    assertEquals(0, f.mapper.getUnsignedParam("sum_vm", 0));
    assertEquals(2, f.mapper.getUnsignedParam("block_qty", 0));
    // A gates partial update is refused on this TFM salvo.
    assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> g.configurePartial(new IPartialSettingsGates() {
      public int getSalvoIdx() { return 0; }
      public List<IGate> getGates() { return List.of(); }
    }));
  }

  @Test
  public void tofTablesLaidOutAndExportedPerTfmSalvo() throws Exception {
    // A TFM salvo's region: 2 tables of 64 x 1024 uint16; identical tables share one offset.
    f.generator.configure(settings(tfm(2, 2, 2, 1, true), pa(50), tfm(2, 2, 2, 2, false)));
    // One table is 64 x 1024 x 2 = 131072 bytes, a region 262144: salvo 0's identical tables share
    // offset 0, the PA salvo stays 0, and salvo 2's reception table starts 131072 after its
    // emission table at 262144.
    assertArrayEquals(new int[] {0, 0, 0, 0, 262144, 262144}, f.values("ftp_offset_tofe_tab", 6));
    assertArrayEquals(new int[] {0, 0, 0, 0, 393216, 393216}, f.values("ftp_offset_tofr_tab", 6));

    File dir = tmp.getRoot();
    f.generator.exportSettings(dir);
    assertTrue(new File(dir, "HAL_Settings.txt").length() > 0 && new File(dir, "HAL_Settings.bin").length() > 0);
    // File numbers count salvos from 1, and the PA salvo, number 2, gets no TOF files.
    assertFalse(new File(dir, "HAL_TfmTof_#2.bin").exists());
    // TOF in samples at 50 MHz: 1 us gives 50, 2 us gives 100.
    for (int[] salvo : new int[][] {{1, 50, 0}, {3, 100, 100}}) {
      // Each row holds the file number, the expected sample value and the value expected at the
      // start of the reception table, which stays 0 when both tables are identical.
      ByteBuffer bin = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "HAL_TfmTof_#" + salvo[0] + ".bin").toPath()))
          .order(ByteOrder.nativeOrder());
      // Reads the first value, the value 1024 entries in and the first reception value at byte
      // 131072; the file holds the whole 262144-byte region.
      assertEquals(List.of(262144, salvo[1], salvo[1], salvo[2]),
          List.of(bin.capacity(), (int) bin.getShort(0), (int) bin.getShort(2 * 1024), (int) bin.getShort(131072)));
      // For identical tables the emission row at index 1 is checked, for distinct tables the
      // reception row at index 3.
      assertEquals(salvo[2] == 0 ? "E;1;50;50;50;50" : "R;1;100;100;100;100",
          Files.readAllLines(new File(dir, "HAL_TfmTofFw_#" + salvo[0] + ".csv").toPath()).get(salvo[2] == 0 ? 1 : 3));
    }
  }
}

package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * TOF tables of the TFM firmware. The salvo's table holds one row of tofX x tofY float TOFs
 * (microseconds) per reception channel, emission rows then reception rows unless identical; the
 * firmware's holds two tables (emission, reception) of channelCountMax rows of tofFwCountMax
 * uint16 TOFs in samples, native order. Rows keep their order; missing input values are 0.
 */
public class GekkoGenericFwTFMTools extends AGekkoGenericFwTFMTools {

  /** A boosted salvo fires one emission in this many. */
  private static final int BOOST_EMISSION_DECIMATION = 4;

  private static final int FW_TABLE_COUNT = 2;

  private interface Cell {
    String get(int table, int row, int point);
  }

  /**
   * Without PCI the digital gains are applied on the sum, and the image only makes up for the
   * emissions a boost skips (x4). With PCI the sum gains are written as zero, so the image takes
   * them as a linear factor; a coherence image does not depend on the emission count.
   */
  @Override
  public ITFMDigitalGains computeTFMDigitalGains(
      double analogGain, double numSum1, double numSum2, boolean boostEnabled, boolean pciEnabled) {
    final double scale =
        pciEnabled
            ? Math.pow(10, (numSum1 + numSum2) / 20)
            : (boostEnabled ? BOOST_EMISSION_DECIMATION : 1);
    return () -> scale;
  }

  @Override
  public ByteBuffer convertCivaTofToFWTof(
      ByteBuffer tof, int channelCountMax, int tofFwCountMax, ISalvoTFM salvo) {
    final int points = salvo.getTofXCount() * salvo.getTofYCount();
    final int rows = rowCount(salvo);
    if (points > tofFwCountMax || rows > channelCountMax) {
      throw new HALSettingsGeneratorDataInvalidException(
          "TOF table of " + rows + " x " + points + " exceeds " + channelCountMax + " x " + tofFwCountMax);
    }
    final double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
    final FloatBuffer in = floats(tof);
    final ByteBuffer out =
        ByteBuffer.allocateDirect(FW_TABLE_COUNT * channelCountMax * tofFwCountMax * 2)
            .order(ByteOrder.nativeOrder());
    for (int table = 0; table < tableCount(salvo); table++) {
      for (int row = 0; row < rows; row++) {
        for (int point = 0; point < points; point++) {
          final int idx = (table * rows + row) * points + point;
          final double samples = (idx < in.limit() ? in.get(idx) : 0f) * samplingFrequency;
          out.putShort(
              ((table * channelCountMax + row) * tofFwCountMax + point) * 2,
              (short) Math.max(0, Math.min(0xFFFF, Math.round(samples))));
        }
      }
    }
    return out;
  }

  @Override
  public void exportCivaTofToCSV(File file, ByteBuffer tof, ISalvoTFM salvo) {
    final FloatBuffer in = floats(tof);
    final int points = salvo.getTofXCount() * salvo.getTofYCount();
    final int rows = rowCount(salvo);
    writeCSV(file, salvo, (table, row, point) -> {
      final int idx = (table * rows + row) * points + point;
      return idx < in.limit() ? Float.toString(in.get(idx)) : "";
    });
  }

  /**
   * tofFwCountMax is the length of a firmware table row.
   */
  @Override
  public void exportFwTofToCSV(
      File file, ByteBuffer fwTof, int channelCountMax, int tofFwCountMax, ISalvoTFM salvo) {
    writeCSV(file, salvo, (table, row, point) -> Integer.toString(
        fwTof.getShort(((table * channelCountMax + row) * tofFwCountMax + point) * 2) & 0xFFFF));
  }

  /**
   * One line per table row: table (E or R);row;the grid's TOFs.
   */
  private static void writeCSV(File file, ISalvoTFM salvo, Cell cell) {
    final int points = salvo.getTofXCount() * salvo.getTofYCount();
    try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
      for (int table = 0; table < tableCount(salvo); table++) {
        for (int row = 0; row < rowCount(salvo); row++) {
          final StringBuilder line = new StringBuilder(table == 0 ? "E" : "R").append(';').append(row);
          for (int point = 0; point < points; point++) {
            line.append(';').append(cell.get(table, row, point));
          }
          out.println(line);
        }
      }
    } catch (IOException e) {
      throw new HALExportSettingsException("Fail to write <" + file + ">", e);
    }
  }

  private static int tableCount(ISalvoTFM salvo) {
    return salvo.isTofERIdentical() ? 1 : 2;
  }

  private static int rowCount(ISalvoTFM salvo) {
    return salvo.getTransducerReception().getActiveChannels().size();
  }

  private static FloatBuffer floats(ByteBuffer tof) {
    return tof.duplicate().order(tof.order()).rewind().asFloatBuffer();
  }
}

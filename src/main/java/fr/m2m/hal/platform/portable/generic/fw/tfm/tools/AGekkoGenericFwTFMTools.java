package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;

public abstract class AGekkoGenericFwTFMTools implements IFwTFMTools {

  /** Pixels the firmware interpolates per TOF step, in both directions. */
  private static final int PIXELS_PER_TOF = 4;

  /**
   * Zone A holds min(tofY, tofCountMax / tofX) TOF rows and zone B the rest; each TOF step gives 4
   * pixels. A 2x2 TOF grid gives 8x8 pixels.
   */
  public static ITFMAreaPropertiesInternal computeTFMAreaPropertiesInternal(
      int tofX, int tofY, int tofCountMax) {
    final int tofZa = Math.min(tofY, tofCountMax / tofX);
    final int tofZb = tofY - tofZa;
    return new ITFMAreaPropertiesInternal() {
      @Override
      public int getTofX() {
        return tofX;
      }

      @Override
      public int getPixelX() {
        return PIXELS_PER_TOF * tofX;
      }

      @Override
      public int getTofZa() {
        return tofZa;
      }

      @Override
      public int getPixelZa() {
        return PIXELS_PER_TOF * tofZa;
      }

      @Override
      public int getTofZb() {
        return tofZb;
      }

      @Override
      public int getPixelZb() {
        return PIXELS_PER_TOF * tofZb;
      }

      @Override
      public int getPixelZ() {
        return getPixelZa() + getPixelZb();
      }
    };
  }
}

package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

/**
 * TOF grid and pixel counts of a TFM image, split in zone A (interpolated from the first TOF rows)
 * and zone B (the remaining rows).
 */
public interface ITFMAreaPropertiesInternal {
  int getTofX();

  int getPixelX();

  int getTofZa();

  int getPixelZa();

  int getTofZb();

  int getPixelZb();

  int getPixelZ();
}

package fr.m2m.hal.platform;

/**
 * Hardware limits of a platform, read from its properties file.
 */
public interface IPlatformProperties
{
	int getCountOfPAChannelMax();

	int getCountOfPAChannelEmissionMax();

	int getCountOfPAChannelReceptionMax();

	int getCountOfConvChannelReceptionMax();

	/**
	 * Lowest conventional pulse voltage the firmware accepts, in volts.
	 */
	double getConvPulseTensionMinSettingFw();

	/**
	 * Highest conventional pulse voltage the firmware accepts, in volts.
	 */
	double getConvPulseTensionMaxSettingFw();

	/**
	 * Bytes of host memory the acquisition engine's frame FIFOs may hold.
	 */
	long getFifoMemorySize();
}

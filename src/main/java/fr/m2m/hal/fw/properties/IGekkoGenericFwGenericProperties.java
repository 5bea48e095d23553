package fr.m2m.hal.fw.properties;

/**
 * Limits shared by the Gekko-generic firmwares. Gains in dB, delays in microseconds.
 */
public interface IGekkoGenericFwGenericProperties extends IHALFirmwareProperties {
	int getSignalGateCountMax();

	int getPeakGateCountMax();

	double getAnalogGainPAMax();

	double getAnalogGainConvMax();

	double getAnalogGainPAMaxForCalibration();

	double getAnalogGainConvMaxForCalibration();

	double getConvAmplitudeMinValue();

	double getConvAmplitudeMaxValue();

	double getConvAmplitudeRefValue();

	double getPAPipeDelay();

	/**
	 * Multiplies the pulse period (1 / central frequency) in the PA pipe delay.
	 */
	double getPAOffsetEmission_A();

	/**
	 * Multiplies the largest emission delay in the PA pipe delay.
	 */
	double getPAOffsetEmission_B();

	double getConvPipeDelay();

	/**
	 * Multiplies the pulse period (1 / central frequency) in the conventional pipe delay.
	 */
	double getConvOffsetEmission_A();
}

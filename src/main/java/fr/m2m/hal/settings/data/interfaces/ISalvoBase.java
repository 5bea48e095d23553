package fr.m2m.hal.settings.data.interfaces;

import java.util.List;

/**
 * What every salvo gives: transducers, digitization (times in microseconds, sampling frequency
 * on the reception transducer), PRF, filters and gains (dB).
 */
public interface ISalvoBase {

	ITransducerEmission getTransducerEmission();

	ITransducerReception getTransducerReception();

	int getTimeslotCount();

	double getPRF();

	double getSamplingDelay();

	double getSamplingDelayOffset();

	double getSamplingDepth();

	IFIR getFIR();

	boolean isIirFilterEnabled();

	double getAnalogicGainOnElementaryChannel();

	double getFirstNumericGainOnSum();

	double getSecondNumericGainOnSum();

	/**
	 * One gain per timeslot, or empty (or null) for none.
	 */
	List<Double> getBeamBalancingGains();

	/**
	 * Whether beam balancing goes to the analog gain first, the excess to the digital gain.
	 */
	boolean isAnaFirst();
}

package fr.m2m.hal.settings.data.interfaces;

import java.util.Set;

/**
 * Analysis gate of a classic salvo. Start and length are in microseconds and may differ per
 * timeslot; the signal is acquired once per decimation factor of getSignalEnabled().
 */
public interface IGate {

	enum EThresholdType {
		ABSOLUTE, NEGATIVE, POSITIVE
	}

	enum EPeakDetectionMode {
		PEAK_MAX, PEAK_MAX_THRESHOLD_CROSSING, FIRST_PEAK, FIRST_PEAK_THRESHOLD_CROSSING, LAST_PEAK
	}

	int getId();

	double getStart(int timeslotIdx);

	double getLength(int timeslotIdx);

	/**
	 * The largest length over all timeslots.
	 */
	double getMaxLength();

	boolean isSynchronized();

	int getSynchroId();

	boolean isReferentGateForSynchro();

	/**
	 * Decimation factors the gate's signal window is set up for.
	 */
	Set<Integer> getSignalEnabled();

	/**
	 * Whether the signal at this decimation factor is streamed.
	 */
	boolean isSignalEnabled(int decimationFactor);

	boolean isPeakEnabled();

	/**
	 * Percentage of the amplitude reference.
	 */
	double getThreshold();

	EThresholdType getThresholdType();

	EPeakDetectionMode getPeakDetectionMode();
}

/*
 * Holds the mutable settings of one analysis gate. Starts and lengths sit in two lists indexed by
 * timeslot. signalEnabled maps each configured decimation factor to its streaming flag, in
 * insertion order. Threshold type and peak mode start as ABSOLUTE and PEAK_MAX.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.IGate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * starts and lengths hold one value per timeslot. signalEnabled maps each decimation factor the
 * window is set up for to whether it is streamed.
 */
public class Gate implements IGate {

	public int id;
	public List<Double> starts = new ArrayList<>();
	public List<Double> lengths = new ArrayList<>();
	public boolean isSynchronized;
	public int synchroId;
	public boolean isReferentGateForSynchro;
	public Map<Integer, Boolean> signalEnabled = new LinkedHashMap<>();
	public boolean isPeakEnabled;
	public double threshold;
	public EThresholdType thresholdType = EThresholdType.ABSOLUTE;
	public EPeakDetectionMode peakDetectionMode = EPeakDetectionMode.PEAK_MAX;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public double getStart(int timeslotIdx) {
		// The index must be below the size of starts, or get throws IndexOutOfBoundsException.
		return starts.get(timeslotIdx);
	}

	@Override
	public double getLength(int timeslotIdx) {
		return lengths.get(timeslotIdx);
	}

	@Override
	public double getMaxLength() {
		// Scans all timeslot lengths; for example, 2.0, 5.5 and 3.0 give 5.5. An empty list makes
		// Collections.max throw NoSuchElementException.
		return Collections.max(lengths);
	}

	@Override
	public boolean isSynchronized() {
		return isSynchronized;
	}

	@Override
	public int getSynchroId() {
		return synchroId;
	}

	@Override
	public boolean isReferentGateForSynchro() {
		return isReferentGateForSynchro;
	}

	@Override
	public Set<Integer> getSignalEnabled() {
		// Returns the live key view, which holds every configured factor whether it is streamed or
		// not.
		return signalEnabled.keySet();
	}

	@Override
	public boolean isSignalEnabled(int decimationFactor) {
		// A factor missing from the map yields null, and unboxing it throws NullPointerException.
		// A factor mapped to false returns false.
		return signalEnabled.get(decimationFactor);
	}

	@Override
	public boolean isPeakEnabled() {
		return isPeakEnabled;
	}

	@Override
	public double getThreshold() {
		return threshold;
	}

	@Override
	public EThresholdType getThresholdType() {
		return thresholdType;
	}

	@Override
	public EPeakDetectionMode getPeakDetectionMode() {
		return peakDetectionMode;
	}
}

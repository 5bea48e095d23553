/*
 * Classic timeslot: adds reception-delay lookup and TCG points, kept in a TreeMap so they come
 * back sorted by key.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ITimeslot;

import java.util.SortedMap;
import java.util.TreeMap;

public class Timeslot extends ATimeslot implements ITimeslot {

	public TreeMap<Double, Double> tcgPoints = new TreeMap<>();

	@Override
	public double getReceptionDelay(int channel) {
		return receptionDelays.get(channel);
	}

	@Override
	public SortedMap<Double, Double> getTCGPoints() {
		return tcgPoints;
	}
}

package fr.m2m.hal.settings.data.interfaces;

import java.util.SortedMap;

/**
 * Timeslot of a classic salvo.
 */
public interface ITimeslot extends ITimeslotBase {

	/**
	 * Reception delay (microseconds) of a logical reception channel.
	 */
	double getReceptionDelay(int channel);

	/**
	 * TCG curve: time from the digitization start (microseconds) -> gain (dB), in time order.
	 */
	SortedMap<Double, Double> getTCGPoints();
}

package fr.m2m.hal.settings.data.interfaces;

import java.util.Set;

/**
 * One shot of a salvo: the logical channels that emit and receive in it.
 */
public interface ITimeslotBase {

	Set<Integer> getEmissionActiveChannels();

	Set<Integer> getReceptionActiveChannels();

	/**
	 * Emission delay (microseconds) of a logical emission channel.
	 */
	double getEmissionDelay(int channel);
}

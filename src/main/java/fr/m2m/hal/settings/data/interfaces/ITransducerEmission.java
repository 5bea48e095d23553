package fr.m2m.hal.settings.data.interfaces;

import java.util.Set;

/**
 * Emission side of a salvo: logical channels, their mapping to the unit's channels, the pulse
 * width (ns) and the pulse voltage (V).
 */
public interface ITransducerEmission {

	boolean isPhasedArray();

	double getPulseWidth();

	double getPulseTension();

	Set<Integer> getActiveChannels();

	int getChannelMapping(int channel);
}

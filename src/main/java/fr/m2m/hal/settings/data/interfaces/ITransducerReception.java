package fr.m2m.hal.settings.data.interfaces;

import java.util.Set;

/**
 * Reception side of a salvo: logical channels, their mapping to the unit's channels, and the
 * digitization (sampling frequency in MHz, averaging).
 */
public interface ITransducerReception {

	boolean isPhasedArray();

	boolean isTofd();

	double getSamplingFrequency();

	EAverageMode getAverageMode();

	Set<Integer> getActiveChannels();

	int getChannelMapping(int channel);
}

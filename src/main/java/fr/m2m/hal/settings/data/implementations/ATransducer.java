/*
 * Base of the emission and reception transducers: an insertion-ordered map from logical channel to
 * unit channel, plus the phased-array flag. The filling constructor builds the map by applying a
 * mapping function to each given channel.
 */
package fr.m2m.hal.settings.data.implementations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;

/**
 * The active channels are the keys of channelsMapping (logical channel -> unit channel).
 */
public abstract class ATransducer {

	public Map<Integer, Integer> channelsMapping = new LinkedHashMap<>();
	public boolean isPhasedArray;

	protected ATransducer() {
	}

	protected ATransducer(Set<Integer> channels, IntUnaryOperator mapping, boolean isPhasedArray) {
		for (int channel : channels) {
			channelsMapping.put(channel, mapping.applyAsInt(channel));
		}
		this.isPhasedArray = isPhasedArray;
	}

	public boolean isPhasedArray() {
		return isPhasedArray;
	}

	public Set<Integer> getActiveChannels() {
		return channelsMapping.keySet();
	}

	/**
	 * For a channel missing from the map, get returns null and unboxing it throws
	 * NullPointerException.
	 */
	public int getChannelMapping(int channel) {
		return channelsMapping.get(channel);
	}
}

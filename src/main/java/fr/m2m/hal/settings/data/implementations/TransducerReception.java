package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The active channels are the keys of channelsMapping (logical channel -> unit channel).
 */
public class TransducerReception implements ITransducerReception {

	public EAverageMode averageMode = EAverageMode.DISABLED;
	public Map<Integer, Integer> channelsMapping = new LinkedHashMap<>();
	public boolean isPhasedArray;
	public double samplingFrequency;
	public boolean tofd;

	public TransducerReception() {
	}

	public TransducerReception(ITransducerReception r) {
		averageMode = r.getAverageMode();
		for (int channel : r.getActiveChannels()) {
			channelsMapping.put(channel, r.getChannelMapping(channel));
		}
		isPhasedArray = r.isPhasedArray();
		samplingFrequency = r.getSamplingFrequency();
		tofd = r.isTofd();
	}

	@Override
	public boolean isPhasedArray() {
		return isPhasedArray;
	}

	@Override
	public boolean isTofd() {
		return tofd;
	}

	@Override
	public double getSamplingFrequency() {
		return samplingFrequency;
	}

	@Override
	public EAverageMode getAverageMode() {
		return averageMode;
	}

	@Override
	public Set<Integer> getActiveChannels() {
		return channelsMapping.keySet();
	}

	@Override
	public int getChannelMapping(int channel) {
		Integer mapped = channelsMapping.get(channel);
		if (mapped == null) {
			throw new HALInvalidValueException("reception channel", channel);
		}
		return mapped;
	}
}

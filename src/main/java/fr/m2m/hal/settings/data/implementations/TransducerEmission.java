package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The active channels are the keys of channelsMapping (logical channel -> unit channel).
 */
public class TransducerEmission implements ITransducerEmission {

	public Map<Integer, Integer> channelsMapping = new LinkedHashMap<>();
	public boolean isPhasedArray;
	public double pulseTension;
	public double pulseWidth;
	public double centralFrequency;

	public TransducerEmission() {
	}

	public TransducerEmission(ITransducerEmission e) {
		for (int channel : e.getActiveChannels()) {
			channelsMapping.put(channel, e.getChannelMapping(channel));
		}
		isPhasedArray = e.isPhasedArray();
		pulseTension = e.getPulseTension();
		pulseWidth = e.getPulseWidth();
	}

	@Override
	public boolean isPhasedArray() {
		return isPhasedArray;
	}

	@Override
	public double getPulseWidth() {
		return pulseWidth;
	}

	@Override
	public double getPulseTension() {
		return pulseTension;
	}

	@Override
	public Set<Integer> getActiveChannels() {
		return channelsMapping.keySet();
	}

	@Override
	public int getChannelMapping(int channel) {
		Integer mapped = channelsMapping.get(channel);
		if (mapped == null) {
			throw new HALInvalidValueException("emission channel", channel);
		}
		return mapped;
	}
}

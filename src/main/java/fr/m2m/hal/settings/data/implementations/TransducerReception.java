/*
 * Reception transducer: adds an averaging mode (DISABLED by default), a sampling frequency and a
 * TOFD flag to the channel map and phased-array flag.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

public class TransducerReception extends ATransducer implements ITransducerReception {

	public EAverageMode averageMode = EAverageMode.DISABLED;
	public double samplingFrequency;
	public boolean tofd;

	public TransducerReception() {
	}

	/**
	 * Copies into a new object with its own channel map. The agregator edits that object, so the
	 * source reception stays unchanged.
	 */
	public TransducerReception(ITransducerReception r) {
		super(r.getActiveChannels(), r::getChannelMapping, r.isPhasedArray());
		averageMode = r.getAverageMode();
		samplingFrequency = r.getSamplingFrequency();
		tofd = r.isTofd();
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
}

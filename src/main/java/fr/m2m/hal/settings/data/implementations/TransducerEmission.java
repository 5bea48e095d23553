/*
 * Emission transducer: adds pulse tension, pulse width and central frequency to the channel map
 * and phased-array flag.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;

public class TransducerEmission extends ATransducer implements ITransducerEmission {

	public double pulseTension;
	public double pulseWidth;
	public double centralFrequency;

	public TransducerEmission() {
	}

	/**
	 * Rebuilds the channel map by asking e for each active channel's mapping, so the copy owns its
	 * map.
	 */
	public TransducerEmission(ITransducerEmission e) {
		super(e.getActiveChannels(), e::getChannelMapping, e.isPhasedArray());
		pulseTension = e.getPulseTension();
		pulseWidth = e.getPulseWidth();
	}

	@Override
	public double getPulseWidth() {
		return pulseWidth;
	}

	@Override
	public double getPulseTension() {
		return pulseTension;
	}
}

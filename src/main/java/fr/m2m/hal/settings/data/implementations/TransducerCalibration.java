/*
 * Holds one calibration entry: a channel, whether it belongs to the phased-array side, and its
 * gain, all set directly.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;

public class TransducerCalibration implements ITransducerCalibration {

	public boolean isPhasedArray;
	public int channel;
	public double gain;

	@Override
	public boolean isPhasedArray() {
		return isPhasedArray;
	}

	@Override
	public int getChannel() {
		return channel;
	}

	@Override
	public double getGain() {
		return gain;
	}
}

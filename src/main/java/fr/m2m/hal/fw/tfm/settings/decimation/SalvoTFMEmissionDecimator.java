package fr.m2m.hal.fw.tfm.settings.decimation;

import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;

import java.util.ArrayList;

/**
 * The TFM salvo keeping one emission timeslot of every factor: timeslots 0, factor, 2 x factor...
 * (10 timeslots with factor 4 keep 0, 4 and 8). Everything else is the salvo's.
 * <p>
 * Decimating a decimated salvo decimates its source, so decimating twice gives the same
 * timeslots: the generator decimates its current settings again, already decimated, to give
 * their acquisition information.
 */
public class SalvoTFMEmissionDecimator extends SalvoTFM {

	private final ISalvoTFM source;
	private final int factor;

	public SalvoTFMEmissionDecimator(ISalvoTFM salvo, int factor) {
		super(sourceOf(salvo));
		this.source = sourceOf(salvo);
		this.factor = factor;
		timeslots = new ArrayList<>();
		for (int i = 0; i < source.getTimeslotCount(); i += factor) {
			timeslots.add(source.getTimeslot(i));
		}
	}

	private static ISalvoTFM sourceOf(ISalvoTFM salvo) {
		return salvo instanceof SalvoTFMEmissionDecimator ? ((SalvoTFMEmissionDecimator) salvo).source : salvo;
	}

	/**
	 * The salvo before decimation.
	 */
	public ISalvoTFM getSource() {
		return source;
	}

	public int getFactor() {
		return factor;
	}
}

package fr.m2m.hal.fw.tfm.settings.decimation;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;

import java.util.ArrayList;
import java.util.List;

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
		if (factor < 1) {
			throw new HALInvalidValueException("decimation factor", factor);
		}
		this.source = sourceOf(salvo);
		this.factor = factor;
		List<ITimeslotTFM> kept = new ArrayList<>();
		for (int i = 0; i < source.getTimeslotCount(); i += factor) {
			kept.add(source.getTimeslot(i));
		}
		timeslots = kept;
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

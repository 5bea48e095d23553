package fr.m2m.tools;

import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * Values derived from settings data.
 */
public final class SettingsGeneratorDataTools {

	private SettingsGeneratorDataTools() {
	}

	/**
	 * Timeslots of all salvoes.
	 */
	public static int totalTimeslotCount(IFullSettingsDataGeneric settings) {
		int count = 0;
		for (ISalvoBase salvo : settings.getSalvoes()) {
			count += salvo.getTimeslotCount();
		}
		return count;
	}

	/**
	 * The largest emission delay of the timeslot's active emission channels, 0 when none.
	 */
	public static double getDelayEmissionMax(ITimeslot timeslot) {
		double max = Double.NEGATIVE_INFINITY;
		for (int channel : timeslot.getEmissionActiveChannels()) {
			max = Math.max(max, timeslot.getEmissionDelay(channel));
		}
		return timeslot.getEmissionActiveChannels().isEmpty() ? 0 : max;
	}

	/**
	 * A pulse of width w ns is half a period: central frequency = 1000 / (2 w) MHz (100 ns gives
	 * 5 MHz; a zero width gives an infinite frequency).
	 */
	public static double computeCentralFrequency(double pulseWidth) {
		return 1000. / (2. * pulseWidth);
	}
}

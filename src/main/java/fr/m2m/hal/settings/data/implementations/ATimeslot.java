package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The active channels are the keys of the delay maps (logical channel -> delay in microseconds).
 */
public abstract class ATimeslot implements ITimeslotBase {

	public Map<Integer, Double> emissionDelays = new LinkedHashMap<>();
	public Map<Integer, Double> receptionDelays = new LinkedHashMap<>();

	@Override
	public Set<Integer> getEmissionActiveChannels() {
		return emissionDelays.keySet();
	}

	@Override
	public Set<Integer> getReceptionActiveChannels() {
		return receptionDelays.keySet();
	}

	@Override
	public double getEmissionDelay(int channel) {
		return emissionDelays.get(channel);
	}
}

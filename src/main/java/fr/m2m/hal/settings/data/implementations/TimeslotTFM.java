/*
 * TFM timeslot: adds the emission tof grid index and an insertion-ordered map of reception grid
 * indices to the delays from ATimeslot.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;

import java.util.LinkedHashMap;
import java.util.Map;

public class TimeslotTFM extends ATimeslot implements ITimeslotTFM {

	public int emissionTofGridIndex;
	public Map<Integer, Integer> receptionTofGridIndices = new LinkedHashMap<>();

	@Override
	public int getEmissionTofGridIndex() {
		return emissionTofGridIndex;
	}
}

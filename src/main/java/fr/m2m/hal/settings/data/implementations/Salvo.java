/*
 * Classic salvo: adds ordered timeslots, gates and a signal type (RF by default) to the common
 * fields.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ESignalType;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;

import java.util.ArrayList;
import java.util.List;

public class Salvo extends ASalvo implements ISalvo {

	public List<ITimeslot> timeslots = new ArrayList<>();
	public List<IGate> gates = new ArrayList<>();
	public ESignalType signalType = ESignalType.RF;

	public Salvo() {
	}

	/**
	 * Builds new lists holding the source's timeslots and gates. Adding or replacing entries here
	 * leaves the source's lists alone, but the timeslot and gate objects themselves are shared.
	 */
	public Salvo(ISalvo s) {
		super(s);
		for (int i = 0; i < s.getTimeslotCount(); i++) {
			timeslots.add(s.getTimeslot(i));
		}
		gates.addAll(s.getGates());
		signalType = s.getSignalType();
	}

	@Override
	public int getTimeslotCount() {
		return timeslots.size();
	}

	@Override
	public ITimeslot getTimeslot(int timeslotIdx) {
		return timeslots.get(timeslotIdx);
	}

	@Override
	public List<IGate> getGates() {
		return gates;
	}

	@Override
	public ESignalType getSignalType() {
		return signalType;
	}
}

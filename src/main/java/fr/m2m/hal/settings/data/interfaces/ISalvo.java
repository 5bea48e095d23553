package fr.m2m.hal.settings.data.interfaces;

import java.util.List;

/**
 * Classic salvo: signal and peak data through gates.
 */
public interface ISalvo extends ISalvoBase {

	ITimeslot getTimeslot(int timeslotIdx);

	List<IGate> getGates();

	ESignalType getSignalType();
}

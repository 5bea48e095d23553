package fr.m2m.hal.settings.data.interfaces;

/**
 * Timeslot of a TFM salvo: the TOF grid column of its emission.
 */
public interface ITimeslotTFM extends ITimeslotBase {

	int getEmissionTofGridIndex();
}

package fr.m2m.hal.settings.data.interfaces;

/**
 * Coder simulation: the unit advances one coder by itself at a frequency (increments per second).
 */
public interface ICoderSimu {

	int getCoderIdx();

	double getFrequency();
}

package fr.m2m.hal.settings.data.interfaces;

/**
 * What starts an acquisition: the internal clock at a frequency (Hz), or a coder every given
 * number of coder increments.
 */
public interface IAcquisitionTrigger {

	enum ETriggerSource {
		INTERNAL, CODER
	}

	ETriggerSource getSource();

	double getFrequency();

	int getCoderIdx();

	int getCoderStep();
}

package fr.m2m.hal.settings.data.interfaces;

/**
 * The unit's coder inputs, by coder index: the signal type and the resolution (increments per mm).
 */
public interface ICoder {

	enum ECoderType {
		DISABLED, QUADRATURE, CLOCK_DIRECTION
	}

	int getCoderCount();

	ECoderType getType(int coderIdx);

	double getResolution(int coderIdx);
}

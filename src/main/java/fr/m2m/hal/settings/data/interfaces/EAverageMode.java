package fr.m2m.hal.settings.data.interfaces;

/**
 * Averaging of successive shots; the step is the number of shots averaged (1 when disabled).
 */
public enum EAverageMode {
	DISABLED(1), AVERAGE_2(2), AVERAGE_4(4), AVERAGE_8(8), AVERAGE_16(16);

	private final int step;

	EAverageMode(int step) {
		this.step = step;
	}

	public int getStep() {
		return step;
	}
}

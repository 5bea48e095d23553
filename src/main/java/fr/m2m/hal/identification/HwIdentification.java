package fr.m2m.hal.identification;

/**
 * Process-wide hardware identification; release() drops it so the next get() starts afresh.
 */
public final class HwIdentification {
	private static HwIdentification instance;

	private HwIdentification() {
	}

	public static synchronized HwIdentification get() {
		if (instance == null) {
			instance = new HwIdentification();
		}
		return instance;
	}

	public void release() {
		synchronized (HwIdentification.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}

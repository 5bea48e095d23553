package fr.m2m.hal;

public enum EAcquisitionMode {
	VISUALIZATION, VISUALIZATION_WITH_LOSSLESS, RECORDING, RECORDING_PAUSED, RECORDING_SNAPSHOT;

	/**
	 * The three recording modes write frames to the recording file; the two visualization modes do
	 * not.
	 */
	public boolean isRecordingMode() {
		return this == RECORDING || this == RECORDING_PAUSED || this == RECORDING_SNAPSHOT;
	}
}

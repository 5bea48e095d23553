package fr.m2m.hal;

/**
 * Figures of the firmware's lossless stream over the last measuring window.
 */
public interface IPerformanceData {
	/** Frames read from the stream per second. */
	double getFwStreamFrameRate();

	/** Frames skipped (read-last-and-drop) per second. */
	double getFwStreamDropRate();

	/** Bytes the firmware streamed per second, skipped frames included. */
	double getFwStreamThroughput();
}

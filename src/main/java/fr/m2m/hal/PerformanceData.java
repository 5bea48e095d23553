/*
 * Holds the latest lossless-stream rates, computed from counts over one time window. The writes
 * are synchronized, while the fields are volatile so readers need no lock.
 */
package fr.m2m.hal;

/**
 * Written by the ring buffer (stream figures, once per window), read by the application.
 */
public class PerformanceData implements IPerformanceData {
	private volatile double frameRate;
	private volatile double dropRate;
	private volatile double throughput;

	public PerformanceData(int processorCount) {
	}

	public synchronized void updateFwStream(long frameCount, long droppedCount, int frameSize, long deltaTNs) {
		// Example: 500 frames and 100 dropped over 5e8 ns (0.5 s) give 1000 frames/s and 200
		// drops/s, and with 1024-byte frames a throughput of 600*1024/0.5 = 1228800 B/s. A zero
		// deltaTNs gives infinity, or NaN for zero counts.
		final double seconds = deltaTNs / 1e9;
		frameRate = frameCount / seconds;
		dropRate = droppedCount / seconds;
		throughput = (frameCount + droppedCount) * (double) frameSize / seconds;
	}

	public synchronized void clear() {
		frameRate = 0;
		dropRate = 0;
		throughput = 0;
	}

	@Override
	public double getFwStreamFrameRate() {
		return frameRate;
	}

	@Override
	public double getFwStreamDropRate() {
		return dropRate;
	}

	@Override
	public double getFwStreamThroughput() {
		return throughput;
	}
}

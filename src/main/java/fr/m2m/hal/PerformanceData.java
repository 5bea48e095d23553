package fr.m2m.hal;

/**
 * Written by the ring buffer (stream figures, once per window) and by the frame processors (one
 * slot each), read by the application.
 */
public class PerformanceData implements IPerformanceData {
	private volatile double frameRate;
	private volatile double dropRate;
	private volatile double throughput;
	private final long[] processingNs;
	private final long[] processedCount;

	public PerformanceData(int processorCount) {
		processingNs = new long[processorCount];
		processedCount = new long[processorCount];
	}

	public synchronized void updateFwStream(long frameCount, long droppedCount, int frameSize, long deltaTNs) {
		final double seconds = deltaTNs / 1e9;
		frameRate = frameCount / seconds;
		dropRate = droppedCount / seconds;
		throughput = (frameCount + droppedCount) * (double) frameSize / seconds;
	}

	public synchronized void updateProcessing(int processorIndex, long durationNs) {
		processingNs[processorIndex] += durationNs;
		processedCount[processorIndex]++;
	}

	public synchronized void clear() {
		frameRate = 0;
		dropRate = 0;
		throughput = 0;
		java.util.Arrays.fill(processingNs, 0);
		java.util.Arrays.fill(processedCount, 0);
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

	@Override
	public synchronized double getProcessingTimeMs(int processorIndex) {
		final long count = processedCount[processorIndex];
		return count == 0 ? 0 : processingNs[processorIndex] / 1e6 / count;
	}
}

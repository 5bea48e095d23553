package fr.m2m.hal.access;

import fr.m2m.hal.access.frame.IFrameCharacteristics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds the extractor of captured frames. Blocks are little-endian: a trigger is an int timestamp
 * then one int per coder; a peak record is an int sample index (-1 when invalid) then a float
 * value. Each view holds all it describes, so the frame characteristics are not needed.
 */
public class CaptureFrameExtractorFactory {
	private static final int INVALID_SAMPLE_INDEX = -1;

	public CaptureFrameExtractorFactory(IFrameCharacteristics frameCharacteristics) {
	}

	public IFrameExtractor create() {
		return new IFrameExtractor() {
			@Override
			public ITrigger extractTrigger(ByteBuffer trigger) {
				final ByteBuffer b = view(trigger);
				final int timestamp = b.getInt(0);
				final int[] coders = new int[(b.remaining() - 4) / 4];
				for (int i = 0; i < coders.length; i++) {
					coders[i] = b.getInt(4 + 4 * i);
				}
				return new ITrigger() {
					@Override
					public int getTimestamp() {
						return timestamp;
					}

					@Override
					public int[] getCoderValues() {
						return coders.clone();
					}
				};
			}

			/**
			 * The view is the salvo's peak-echo block: one record per shot.
			 */
			@Override
			public IEchoData extractPeakEchoData(ByteBuffer data, int salvoId, int dataId) {
				final ByteBuffer b = view(data);
				return new IEchoData() {
					@Override
					public boolean isValid(int shotIndex) {
						return getSampleIndex(shotIndex) != INVALID_SAMPLE_INDEX;
					}

					@Override
					public int getSampleIndex(int shotIndex) {
						return b.getInt(shotIndex * CaptureFrameInfo.PEAK_RECORD_SIZE);
					}

					@Override
					public float getValue(int shotIndex) {
						return b.getFloat(shotIndex * CaptureFrameInfo.PEAK_RECORD_SIZE + 4);
					}
				};
			}

			@Override
			public IPeakData extractPeakData(ByteBuffer data, int salvoId, int dataId, int shotIndex) {
				final ByteBuffer b = view(data);
				final int sampleIndex = b.getInt(0);
				final float value = b.getFloat(4);
				return new IPeakData() {
					@Override
					public boolean isValid() {
						return sampleIndex != INVALID_SAMPLE_INDEX;
					}

					@Override
					public int getSampleIndex() {
						return sampleIndex;
					}

					@Override
					public float getValue() {
						return value;
					}
				};
			}
		};
	}

	private static ByteBuffer view(ByteBuffer block) {
		return block.slice().order(ByteOrder.LITTLE_ENDIAN);
	}
}

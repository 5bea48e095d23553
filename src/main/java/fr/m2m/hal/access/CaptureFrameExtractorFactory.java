package fr.m2m.hal.access;

import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IFrameCharacteristics.Block;
import fr.m2m.hal.exceptions.HALException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Builds the extractor of captured frames of a given layout. Blocks are little-endian: a trigger is
 * an int timestamp then one int per coder; a peak record is an int sample index (-1 when invalid)
 * then a float value.
 */
public class CaptureFrameExtractorFactory {
	private static final int INVALID_SAMPLE_INDEX = -1;

	private final List<Block> blocks;

	public CaptureFrameExtractorFactory(IFrameCharacteristics frameCharacteristics) {
		blocks = frameCharacteristics.getBlocks();
	}

	public IFrameExtractor create() {
		return new IFrameExtractor() {
			@Override
			public ITrigger extractTrigger(ByteBuffer trigger) {
				final ByteBuffer b = view(trigger, 4);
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
			 * The view must hold one record per shot of the salvo's peak-echo block.
			 */
			@Override
			public IEchoData extractPeakEchoData(ByteBuffer data, int salvoId, int dataId) {
				final Block block = CaptureFrameInfo.find(blocks, IFrameCharacteristics.BLOCK_PEAK_ECHO, salvoId, dataId);
				if (block == null) {
					throw new HALException("No peak echo data for salvo " + salvoId + " data " + dataId);
				}
				final int shotCount = block.shotCount();
				final ByteBuffer b = view(data, shotCount * CaptureFrameInfo.PEAK_RECORD_SIZE);
				return new IEchoData() {
					@Override
					public boolean isValid(int shotIndex) {
						return getSampleIndex(shotIndex) != INVALID_SAMPLE_INDEX;
					}

					@Override
					public int getSampleIndex(int shotIndex) {
						return b.getInt(record(shotIndex));
					}

					@Override
					public float getValue(int shotIndex) {
						return b.getFloat(record(shotIndex) + 4);
					}

					private int record(int shotIndex) {
						if (shotIndex < 0 || shotIndex >= shotCount) {
							throw new HALException("Shot <" + shotIndex + "> out of [0," + shotCount + "[");
						}
						return shotIndex * CaptureFrameInfo.PEAK_RECORD_SIZE;
					}
				};
			}

			@Override
			public IPeakData extractPeakData(ByteBuffer data, int salvoId, int dataId, int shotIndex) {
				final ByteBuffer b = view(data, CaptureFrameInfo.PEAK_RECORD_SIZE);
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

	private static ByteBuffer view(ByteBuffer block, int minSize) {
		if (block.remaining() < minSize) {
			throw new HALException("Block of " + block.remaining() + " bytes, at least " + minSize + " expected");
		}
		return block.slice().order(ByteOrder.LITTLE_ENDIAN);
	}
}

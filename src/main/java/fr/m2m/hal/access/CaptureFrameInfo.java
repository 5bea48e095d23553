/*
 * Tells where a captured frame's trigger and peak data lie by searching the block table it takes
 * from the frame characteristics. Salvo and data ids come from the non-trigger blocks,
 * deduplicated and sorted. A lookup by type, salvo and data id takes the first matching block, and
 * the get helper turns a miss into HALInvalidValueException. Frame ids are ignored because the
 * layout comes from the table alone.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IFrameCharacteristics.Block;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.util.List;

/**
 * Frame info of a captured frame, read from its block table. A peak block holds one 8-byte record
 * per shot; a peak-echo block holds the same records, read as one block.
 */
public class CaptureFrameInfo implements IFrameInfo {
	/**
	 * Bytes of one peak record (int sample index, then float value), which is also the stride
	 * between shots in a peak block.
	 */
	static final int PEAK_RECORD_SIZE = 8;

	private final List<Block> blocks;

	/**
	 * The block table describes every block, so the platform properties are not needed for this
	 * frame format.
	 */
	public CaptureFrameInfo(IFrameCharacteristics frameCharacteristics, IGeneralPlatformProperties platformProperties) {
		// Every query walks this list, so each lookup costs one pass over the table.
		blocks = frameCharacteristics.getBlocks();
	}

	@Override
	public long getTriggerAddress(int frameId) {
		// Uses the first trigger block; a frame without one throws HALException.
		return trigger().offset();
	}

	@Override
	public int getTriggerSize(int frameId) {
		return trigger().size();
	}

	@Override
	public int[] getSalvoIds() {
		// Example: non-trigger blocks of salvoes 1, 0 and 1 give [0, 1].
		return blocks.stream().filter(b -> b.type() != IFrameCharacteristics.BLOCK_TRIGGER).mapToInt(Block::salvoId)
				.distinct().sorted().toArray();
	}

	@Override
	public int[] getDataIds(int salvoId) {
		return blocks.stream().filter(b -> b.type() != IFrameCharacteristics.BLOCK_TRIGGER && b.salvoId() == salvoId)
				.mapToInt(Block::dataId).distinct().sorted().toArray();
	}

	/**
	 * The largest shot count of the salvo's blocks: a TFM image counts one shot, its FMC signal one
	 * per timeslot.
	 */
	@Override
	public int getShotCount(int salvoId) {
		// Example: a TFM salvo with a 1-shot image block and a 2-shot signal block gives 2; a
		// salvo with no block throws.
		return blocks.stream().filter(b -> b.type() != IFrameCharacteristics.BLOCK_TRIGGER && b.salvoId() == salvoId)
				.mapToInt(Block::shotCount).max().orElseThrow(() -> new HALInvalidValueException("No salvo <" + salvoId + "> in frame"));
	}

	@Override
	public boolean hasPeakData(int salvoId, int dataId) {
		return find(IFrameCharacteristics.BLOCK_PEAK, salvoId, dataId) != null;
	}

	@Override
	public boolean hasPeakEchoData(int salvoId, int dataId) {
		return find(IFrameCharacteristics.BLOCK_PEAK_ECHO, salvoId, dataId) != null;
	}

	@Override
	public long getPeakDataAddress(int frameId, int salvoId, int dataId, int shotIndex) {
		final Block block = get(IFrameCharacteristics.BLOCK_PEAK, salvoId, dataId);
		// Keeps the record address inside the block's shots.
		if (shotIndex < 0 || shotIndex >= block.shotCount()) {
			throw new HALInvalidValueException("Shot <" + shotIndex + "> out of [0," + block.shotCount() + "[");
		}
		// Example: a block at offset 120 with shot 3 gives 120 + 8*3 = 144; the long cast keeps
		// the product from overflowing int.
		return block.offset() + (long) PEAK_RECORD_SIZE * shotIndex;
	}

	/**
	 * The lookup only checks that the peak block exists; every record has the same size, so the
	 * shot index does not change the result.
	 */
	@Override
	public int getPeakDataSize(int frameId, int salvoId, int dataId, int shotIndex) {
		get(IFrameCharacteristics.BLOCK_PEAK, salvoId, dataId);
		return PEAK_RECORD_SIZE;
	}

	@Override
	public long getPeakEchoDataAddress(int frameId, int salvoId, int dataId) {
		// The whole peak-echo block is one view, and the extractor reads its records by shot
		// index.
		return get(IFrameCharacteristics.BLOCK_PEAK_ECHO, salvoId, dataId).offset();
	}

	@Override
	public int getPeakEchoDataSize(int frameId, int salvoId, int dataId) {
		return get(IFrameCharacteristics.BLOCK_PEAK_ECHO, salvoId, dataId).size();
	}

	private Block trigger() {
		return blocks.stream().filter(b -> b.type() == IFrameCharacteristics.BLOCK_TRIGGER).findFirst()
				.orElseThrow(() -> new HALException("Frame has no trigger block"));
	}

	/**
	 * Linear scan returning the first match, or null, which the has methods test.
	 */
	private Block find(int type, int salvoId, int dataId) {
		for (Block b : blocks) {
			if (b.type() == type && b.salvoId() == salvoId && b.dataId() == dataId) {
				return b;
			}
		}
		return null;
	}

	private Block get(int type, int salvoId, int dataId) {
		final Block block = find(type, salvoId, dataId);
		if (block == null) {
			throw new HALInvalidValueException("No block of type " + type + " for salvo " + salvoId + " data " + dataId);
		}
		return block;
	}
}

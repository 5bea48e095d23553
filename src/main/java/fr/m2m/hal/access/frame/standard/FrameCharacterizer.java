package fr.m2m.hal.access.frame.standard;

import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.exceptions.HALException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the self-describing frame header (little-endian): int version, int size, int id, short
 * settings major id, short settings minor id, int block count N, then N block entries of six ints
 * (type, salvo id, data id, shot count, offset, size). The frame starts at the buffer's position,
 * which is left unchanged.
 */
public final class FrameCharacterizer {
	private static final int HEADER_SIZE = 20;
	private static final int BLOCK_ENTRY_SIZE = 24;

	private FrameCharacterizer() {
	}

	public static IHeaderCharacteristics characterizeHeader(ByteBuffer frame) {
		final ByteBuffer b = view(frame);
		final int frameId = b.getInt(8);
		final short majorId = b.getShort(12);
		final short minorId = b.getShort(14);
		return new IHeaderCharacteristics() {
			@Override
			public int getFrameId() {
				return frameId;
			}

			@Override
			public short getSettingsMajorId() {
				return majorId;
			}

			@Override
			public short getSettingsMinorId() {
				return minorId;
			}
		};
	}

	/**
	 * Refuses a frame of another version than the firmware's.
	 */
	public static IFrameCharacteristics characterizeFrame(ByteBuffer frame, int expectedFrameVersion) {
		final int version = view(frame).getInt(0);
		if (version != expectedFrameVersion) {
			throw new HALException("Frame version <" + version + "> does not match the firmware's <" + expectedFrameVersion + ">");
		}
		return characterizeFrame(frame);
	}

	/**
	 * Every block must lie after the table, 4-byte aligned, within the frame size.
	 */
	public static IFrameCharacteristics characterizeFrame(ByteBuffer frame) {
		final ByteBuffer b = view(frame);
		final int frameSize = b.getInt(4);
		final int blockCount = b.getInt(16);
		if (frameSize < HEADER_SIZE || frameSize > b.remaining() || blockCount < 0 || blockCount > (frameSize - HEADER_SIZE) / BLOCK_ENTRY_SIZE) {
			throw new HALException("Invalid frame header: size=" + frameSize + " blocks=" + blockCount);
		}
		final int tableEnd = HEADER_SIZE + blockCount * BLOCK_ENTRY_SIZE;
		final List<IFrameCharacteristics.Block> blocks = new ArrayList<>(blockCount);
		for (int i = 0; i < blockCount; i++) {
			final int p = HEADER_SIZE + i * BLOCK_ENTRY_SIZE;
			final IFrameCharacteristics.Block block = new IFrameCharacteristics.Block(b.getInt(p), b.getInt(p + 4),
					b.getInt(p + 8), b.getInt(p + 12), b.getInt(p + 16), b.getInt(p + 20));
			if (block.type() < IFrameCharacteristics.BLOCK_TRIGGER || block.type() > IFrameCharacteristics.BLOCK_TFM_IMAGE
					|| block.offset() < tableEnd || block.offset() % 4 != 0 || block.size() < 0
					|| (long) block.offset() + block.size() > frameSize) {
				throw new HALException("Invalid frame block #" + i + ": " + block);
			}
			blocks.add(block);
		}
		final List<IFrameCharacteristics.Block> result = List.copyOf(blocks);
		return () -> result;
	}

	private static ByteBuffer view(ByteBuffer frame) {
		return frame.slice().order(ByteOrder.LITTLE_ENDIAN);
	}
}

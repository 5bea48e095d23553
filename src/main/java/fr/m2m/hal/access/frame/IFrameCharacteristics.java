package fr.m2m.hal.access.frame;

import java.util.List;

/**
 * The layout of a frame: its block table, in frame order.
 */
public interface IFrameCharacteristics {
	int BLOCK_TRIGGER = 0;
	int BLOCK_SIGNAL = 1;
	int BLOCK_PEAK = 2;
	int BLOCK_PEAK_ECHO = 3;
	int BLOCK_TFM_IMAGE = 4;

	List<Block> getBlocks();

	/**
	 * One entry of the block table; offset and size are in bytes from the frame start.
	 */
	record Block(int type, int salvoId, int dataId, int shotCount, int offset, int size) {
	}
}

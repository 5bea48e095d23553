package fr.m2m.hal.access;

import java.nio.ByteBuffer;

/**
 * Decodes the blocks of a frame. Each method reads the view of one block (or one peak record),
 * as IFrame.getBufferView gives it for the addresses and sizes of IFrameInfo.
 */
public interface IFrameExtractor {
	ITrigger extractTrigger(ByteBuffer trigger);

	IEchoData extractPeakEchoData(ByteBuffer data, int salvoId, int dataId);

	IPeakData extractPeakData(ByteBuffer data, int salvoId, int dataId, int shotIndex);

	interface ITrigger {
		/** The unit's timer when the frame was acquired, in milliseconds since start. */
		int getTimestamp();

		int[] getCoderValues();
	}

	/** The peak records of every shot of a gate. */
	interface IEchoData {
		boolean isValid(int shotIndex);

		int getSampleIndex(int shotIndex);

		float getValue(int shotIndex);
	}

	interface IPeakData {
		/** False when the firmware found no peak in the gate for this shot. */
		boolean isValid();

		int getSampleIndex();

		float getValue();
	}
}

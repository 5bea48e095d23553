package fr.m2m.hal.access;

/**
 * Where the data of a frame lie. Addresses are byte offsets from the frame start; the layout is
 * the same for every frame of a settings, so the frame id does not change them.
 */
public interface IFrameInfo {
	long getTriggerAddress(int frameId);

	int getTriggerSize(int frameId);

	/** The salvos having data blocks, in ascending order. */
	int[] getSalvoIds();

	/** The data (gate) ids of a salvo, in ascending order. */
	int[] getDataIds(int salvoId);

	int getShotCount(int salvoId);

	boolean hasPeakData(int salvoId, int dataId);

	boolean hasPeakEchoData(int salvoId, int dataId);

	long getPeakDataAddress(int frameId, int salvoId, int dataId, int shotIndex);

	int getPeakDataSize(int frameId, int salvoId, int dataId, int shotIndex);

	long getPeakEchoDataAddress(int frameId, int salvoId, int dataId);

	int getPeakEchoDataSize(int frameId, int salvoId, int dataId);
}

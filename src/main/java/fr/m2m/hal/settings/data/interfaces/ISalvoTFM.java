package fr.m2m.hal.settings.data.interfaces;

import java.nio.ByteBuffer;

/**
 * TFM salvo: the unit computes an image of pixelX x pixelY from the TOF tables of a tofX x tofY
 * grid. getTof() holds float TOFs (microseconds), channel-major over the grid: the emission
 * table, then the reception table unless both are identical.
 */
public interface ISalvoTFM extends ISalvoBase {

	ITimeslotTFM getTimeslot(int timeslotIdx);

	int getTofXCount();

	int getTofYCount();

	int getPixelXCount();

	int getPixelYCount();

	ByteBuffer getTof();

	boolean isTofERIdentical();

	boolean isPixelDataEnabled();

	boolean isFMCEnabled();

	boolean isBoostEnabled();

	boolean isPCIEnabled();

	boolean isEchoDynXEnabled();

	boolean isEchoDynZEnabled();

	boolean isDoubleBankModeEnabled();
}

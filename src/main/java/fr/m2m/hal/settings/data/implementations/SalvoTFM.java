/*
 * TFM salvo: adds TFM timeslots, the time-of-flight grid sizes and buffer, the pixel grid sizes,
 * and flags for each data stream and mode to the common fields. Its copy constructor reads every
 * getter of an ISalvoTFM. Its public fields let a caller switch the FMC and pixel-data flags on a
 * copy without touching the source.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SalvoTFM extends ASalvo implements ISalvoTFM {

	public List<ITimeslotTFM> timeslots = new ArrayList<>();
	public int tofXCount;
	public int tofYCount;
	public int pixelXCount;
	public int pixelYCount;
	/**
	 * Held by reference. A copied salvo shares this buffer with its source, including the buffer's
	 * position and limit.
	 */
	public ByteBuffer tof;
	public boolean isTOFERIdentical;
	public boolean isPixelDataEnabled;
	public boolean isFMCEnabled;
	public boolean isBoostEnabled;
	public boolean isPCIEnabled;
	public boolean isEchoDynXEnabled;
	public boolean isEchoDynZEnabled;
	public boolean isDoubleBankModeEnabled;

	public SalvoTFM() {
	}

	/**
	 * The timeslot list is new, so entries can be replaced without touching the source's list, but
	 * each ITimeslotTFM object is shared.
	 */
	public SalvoTFM(ISalvoTFM s) {
		super(s);
		for (int i = 0; i < s.getTimeslotCount(); i++) {
			timeslots.add(s.getTimeslot(i));
		}
		tofXCount = s.getTofXCount();
		tofYCount = s.getTofYCount();
		pixelXCount = s.getPixelXCount();
		pixelYCount = s.getPixelYCount();
		tof = s.getTof();
		// The isTofERIdentical getter reads from the field isTOFERIdentical; the two names differ
		// only in case.
		isTOFERIdentical = s.isTofERIdentical();
		isPixelDataEnabled = s.isPixelDataEnabled();
		isFMCEnabled = s.isFMCEnabled();
		isBoostEnabled = s.isBoostEnabled();
		isPCIEnabled = s.isPCIEnabled();
		isEchoDynXEnabled = s.isEchoDynXEnabled();
		isEchoDynZEnabled = s.isEchoDynZEnabled();
		isDoubleBankModeEnabled = s.isDoubleBankModeEnabled();
	}

	@Override
	public int getTimeslotCount() {
		return timeslots.size();
	}

	@Override
	public ITimeslotTFM getTimeslot(int timeslotIdx) {
		return timeslots.get(timeslotIdx);
	}

	@Override
	public int getTofXCount() {
		return tofXCount;
	}

	@Override
	public int getTofYCount() {
		return tofYCount;
	}

	@Override
	public int getPixelXCount() {
		return pixelXCount;
	}

	@Override
	public int getPixelYCount() {
		return pixelYCount;
	}

	@Override
	public ByteBuffer getTof() {
		return tof;
	}

	@Override
	public boolean isTofERIdentical() {
		return isTOFERIdentical;
	}

	@Override
	public boolean isPixelDataEnabled() {
		return isPixelDataEnabled;
	}

	@Override
	public boolean isFMCEnabled() {
		return isFMCEnabled;
	}

	@Override
	public boolean isBoostEnabled() {
		return isBoostEnabled;
	}

	@Override
	public boolean isPCIEnabled() {
		return isPCIEnabled;
	}

	@Override
	public boolean isEchoDynXEnabled() {
		return isEchoDynXEnabled;
	}

	@Override
	public boolean isEchoDynZEnabled() {
		return isEchoDynZEnabled;
	}

	@Override
	public boolean isDoubleBankModeEnabled() {
		return isDoubleBankModeEnabled;
	}
}

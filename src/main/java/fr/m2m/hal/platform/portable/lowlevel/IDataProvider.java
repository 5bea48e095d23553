package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * The data provider: sessions on the unit's firmware, acquisition control, the lossless frame
 * stream, coders, timer, IO groups, system information and FIR design.
 */
public interface IDataProvider
{
	/**
	 * Outcome of opening a session; every code but DPC_Session_NoError is a failure.
	 */
	enum EDPCSessionError
	{
		DPC_Session_NoError,
		DPC_Session_FPGAError,
		DPC_Session_GenericError,
		DPC_Session_FPGA_DDRError,
		DPC_Session_GPIOError,
		DPC_Session_PlatformError
	}

	/**
	 * Flash group holding firmware slots; the index is the group number of the native layer.
	 */
	enum FwGroup
	{
		Applicative(0),
		AutoTest(1);

		private final int index;

		FwGroup(int index)
		{
			this.index = index;
		}

		public int getIndex()
		{
			return index;
		}
	}

	enum SystemInfoId
	{
		CalibrationGainConv0,
		CalibrationGainConv1,
		CalibrationGainPA
	}

	boolean useEmulation();

	EDPCSessionError openSession();

	/**
	 * Opens a session on the firmware of a flash slot; a null group with slot -1 keeps the
	 * firmware already loaded.
	 */
	EDPCSessionError openSession(FwGroup group, int slot);

	boolean isSessionOpened();

	void closeSession();

	boolean isAcquisitionStarted();

	boolean startAcquisition();

	boolean triggerAcquisition();

	boolean stopAcquisition();

	/**
	 * Milliseconds counted by the unit's timer.
	 */
	int timerAcquisition();

	boolean getCoderValues(ByteBuffer buffer);

	/**
	 * Writes the coders whose bit is set in flagCoder (bit i for coder i) from the ints of buffer.
	 */
	boolean setCoderValues(ByteBuffer buffer, int flagCoder);

	boolean updateSettings(ByteBuffer bufferACQ, int offsetACQ, int lengthACQ, ByteBuffer bufferFTP, int offsetFTP, int lengthFTP);

	/**
	 * Hands the ring buffer to the unit, which writes whole frames into it from its start.
	 */
	boolean beginStream(ByteBuffer buffer);

	boolean endStream();

	/**
	 * Frees consumed bytes of the ring and returns the bytes ready to read, or -1 on a stream
	 * error.
	 */
	int updateStream(int consumed);

	/**
	 * -1 on a stream error (a frame found no room), 0 otherwise.
	 */
	int checkStream();

	int getFlashTimestamp(FwGroup group, int slot);

	int getFlashVersion(FwGroup group, int slot);

	int getSlotCountMax(FwGroup group);

	/**
	 * Resets the coders whose bit is set in resetMask (bit i for coder i).
	 */
	boolean resetCoder(int resetMask);

	boolean isAcquisitionPaused();

	boolean setAcquisitionPause(boolean pause);

	boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable);

	boolean startStopCoder(boolean startStop);

	boolean startStopTimer(boolean startStop);

	boolean monitorStream(FloatBuffer buffer);

	boolean incrementCoderValue(int id, int value);

	boolean decrementCoderValue(int id, int value);

	int getIOGroupCount();

	String getIOGroupName(int groupId);

	int getIOGroupInputCount(int groupId);

	int getIOGroupOutputCount(int groupId);

	String getIOGroupInputName(int groupId, int inputId);

	String getIOGroupOutputName(int groupId, int outputId);

	void setIOGroupOutput(int groupId, int outputId, boolean value);

	boolean getIOGroupInput(int groupId, int inputId);

	void setIOGroupOutputs(int groupId, ByteBuffer buffer, int flagOutputs);

	void getIOGroupInputs(int groupId, ByteBuffer buffer);

	boolean enableIODebugSignals(boolean enable);

	boolean isSystemInfoAvailable(SystemInfoId systemInfoId, boolean[] available);

	boolean getSystemInfoSizeMax(SystemInfoId systemInfoId, int[] size_max);

	boolean readSystemInfo(SystemInfoId systemInfoId, ByteBuffer buffer);

	boolean writeSystemInfo(SystemInfoId systemInfoId, ByteBuffer buffer);

	/**
	 * Designs a band-pass FIR (frequencies in Hz); the band edges used are written to
	 * minMaxUsed. Returns little-endian doubles, or null when no band is left.
	 */
	ByteBuffer computeFir(boolean modePa, double sampleFrequency, double freqMin, double freqMax, double[] minMaxUsed);

	/**
	 * Scales the doubles of computeFir to little-endian ints within max_factor_value; the scale
	 * factor is written to factor_fir[0].
	 */
	ByteBuffer convertFir(ByteBuffer coefficientsFirIn, int[] factor_fir, int max_factor_value);

	void deleteByteBuffer(ByteBuffer buffer);

	int getFrameSizeMax(int rbprotectFrameCountLow, int rbprotectFrameCountMax);
}

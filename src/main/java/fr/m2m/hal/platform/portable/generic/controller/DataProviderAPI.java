/*
 * Adapts the data-provider interface onto the single shared DataProviderAPINative instance, mostly
 * by passing calls straight through. Opening a session is the exception: the native open call is
 * timed and logged, its outcome and retry count are fetched with getLastOpenSessionInfo, the
 * numeric code is mapped to an EDPCSessionError, and a warning is logged when the open succeeded
 * with errors along the way. The only state kept on this side is whether acquisition was last
 * started or stopped. Everything else, including pause, coder, timer, stream, flash, I/O group and
 * system-info state, lives behind dpApi.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.lowlevel.DataProviderAPINative;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class DataProviderAPI implements IDataProvider
{
	/**
	 * Taken from getInstance(), so every adapter built here talks to the same native object.
	 */
	private final DataProviderAPINative dpApi;

	public DataProviderAPI(String halRoot)
	{
		dpApi = DataProviderAPINative.getInstance();
	}

	@Override
	public boolean useEmulation()
	{
		return dpApi.isEmulationMode();
	}

	@Override
	public EDPCSessionError openSession()
	{
		LogSettings.Chrono chrono = new LogSettings.Chrono();
		chrono.start();

		// A failed open is closed at once, before the last-open details are read back.
		boolean sessionOpened = dpApi.openSession();
		chrono.stop();
		LogSettings.printLn(chrono.getDeltaMsStr("Open Session"));

		if (!sessionOpened)
		{
			dpApi.closeSession();
		}

		// One-element arrays act as out-parameters that the native call fills with the last error
		// code and the retry count.
		int[] nLastErrorCode = new int[1];
		int[] nRetry = new int[1];

		boolean status = dpApi.getLastOpenSessionInfo(nLastErrorCode, nRetry);

		EDPCSessionError lastErrCode = convertDPErrCode(nLastErrorCode[0]);

		dispatchSessionErrorCode(status, lastErrCode, nRetry[0]);

		// Success wins over the reported code: if status is true the caller gets NoError even when
		// lastErrCode is, say, GenericError. That case is only visible through the warning logged
		// by dispatchSessionErrorCode.
		return (status ? EDPCSessionError.DPC_Session_NoError : lastErrCode);
	}

	@Override
	public EDPCSessionError openSession(FwGroup group, int slot)
	{
		// group and slot must be given together or left out together, meaning null with -1 to keep
		// the current firmware. For example, (null, 2) or (group, -1) throws before anything
		// reaches the native layer.
		if ((group == null && slot != -1) || (group != null && slot == -1))
		{
			throw new HALInternalException("Set group to null and slot to -1 to keep current FW !");
		}

		LogSettings.Chrono chrono = new LogSettings.Chrono();
		chrono.start();

		// A null group is sent as index -1, matching the slot value of -1 that means "keep current
		// firmware".
		dpApi.openSessionFromSlot(group == null ? -1 : group.getIndex(), slot);

		chrono.stop();

		int[] nLastErrorCode = new int[1];
		int[] nRetry = new int[1];

		boolean sessionOpened = dpApi.getLastOpenSessionInfo(nLastErrorCode, nRetry);

		EDPCSessionError lastErrCode = convertDPErrCode(nLastErrorCode[0]);

		dispatchSessionErrorCode(sessionOpened, lastErrCode, nRetry[0]);

		// Unlike the no-argument variant, this one reads the open info first and then closes on
		// failure. The log line then carries the outcome and the error code.
		if (!sessionOpened)
		{
			dpApi.closeSession();
		}

		LogSettings.printLn(chrono.getDeltaMsStr(
			"Open Session group=" + group + ", slot=" + slot + (sessionOpened ? " [SUCCESS]" : " [FAILED]: " + lastErrCode)));

		return (sessionOpened ? EDPCSessionError.DPC_Session_NoError : lastErrCode);
	}

	/**
	 * Dispatches session error codes, warning when the session opened despite errors.
	 */
	private void dispatchSessionErrorCode(boolean sessionOpened, EDPCSessionError lastErrCode, int nRetry)
	{
		// Logs only when the open succeeded with a non-NoError code. A failed open is reported
		// through the return value instead.
		if (sessionOpened && lastErrCode != EDPCSessionError.DPC_Session_NoError)
		{
			LogSettings.printLn("[DP] Warning: Errors occured during open session (LastErrorCode=" + lastErrCode + "; openRetry=" + nRetry + ")" +
				"; See IMPACT-8546 (Gen1) or IMPACT-18112 (Gen2)");
		}

		dispatchSessionErrorCode(sessionOpened, lastErrCode.toString(), nRetry);
	}

	private void dispatchSessionErrorCode(boolean sessionOpened, String lastErrCodeName, int nRetry)
	{
		// Do nothing.
	}

	/*
	 * PRIVATE UTILS
	 */
	private EDPCSessionError convertDPErrCode(final int dpErrCode)
	{
		// Converts the native session code into the enum: 0 maps to NoError and -1 to -5 map to
		// specific failures, for example -3 to FPGA_DDRError. Any other value throws
		// HALInternalException, so getLastOpenSessionInfo must only report codes from this set.
		switch (dpErrCode)
		{
		case -5:
			return EDPCSessionError.DPC_Session_PlatformError;
		case -4:
			return EDPCSessionError.DPC_Session_GPIOError;
		case -3:
			return EDPCSessionError.DPC_Session_FPGA_DDRError;
		case -2:
			return EDPCSessionError.DPC_Session_GenericError;
		case -1:
			return EDPCSessionError.DPC_Session_FPGAError;
		case 0:
			return EDPCSessionError.DPC_Session_NoError;
		}

		throw new HALInternalException("Unknown DP Session Error Code  <" + dpErrCode + "> !");
	}

	@Override
	public boolean isSessionOpened()
	{
		return dpApi.isSessionOpened();
	}

	@Override
	public void closeSession()
	{
		LogSettings.Chrono chrono = new LogSettings.Chrono();
		chrono.start();

		dpApi.closeSession();
		chrono.stop();

		LogSettings.printLn(chrono.getDeltaMsStr("Close Session"));
	}

	/*
	 * API for the acquisition system
	 */
	private boolean acquisitionStarted = false;

	@Override
	public boolean isAcquisitionStarted()
	{
		return acquisitionStarted;
	}

	@Override
	public boolean startAcquisition()
	{
		acquisitionStarted = true;
		return dpApi.startAcquisition();
	}

	@Override
	public boolean triggerAcquisition()
	{
		return dpApi.triggerAcquisition();
	}

	@Override
	public boolean stopAcquisition()
	{
		acquisitionStarted = false;
		return dpApi.stopAcquisition();
	}

	/*
	 *
	 * Timer
	 */

	@Override
	public int timerAcquisition()
	{
		return dpApi.getTimerAcquisition();
	}

	/*
	 * Coder Value
	 */
	@Override
	public boolean getCoderValues(ByteBuffer buffer)
	{
		return dpApi.getCoderValues(buffer);
	}

	@Override
	public boolean setCoderValues(ByteBuffer buffer, int flagCoder)
	{
		return dpApi.setCoderValues(buffer, flagCoder);
	}

	/*
	 * Config
	 */
	@Override
	public boolean updateSettings(ByteBuffer bufferACQ, int offsetACQ, int lengthACQ, ByteBuffer bufferFTP, int offsetFTP, int lengthFTP)
	{
		// The acquisition buffer must be non-null and direct. The FTP buffer may be null, but if
		// given it must also be direct. The check throws before anything is sent to dpApi.
		if (!bufferACQ.isDirect() || (bufferFTP != null && !bufferFTP.isDirect()))
		{
			throw new HALInternalException("Byte Buffer must be direct !");
		}

		return dpApi.updateSettings(bufferACQ, offsetACQ, lengthACQ, bufferFTP, offsetFTP, lengthFTP);
	}

	/*
	 * Stream API
	 */
	@Override
	public boolean beginStream(ByteBuffer buffer)
	{
		return dpApi.beginStream(buffer);
	}

	@Override
	public boolean endStream()
	{
		return dpApi.endStream();
	}

	@Override
	public int updateStream(int consumed)
	{
		return dpApi.updateStream(consumed);
	}

	@Override
	public int checkStream()
	{
		return dpApi.checkStream();
	}

	/*
	 * Flash API
	 */
	@Override
	public int getFlashTimestamp(FwGroup group, int slot)
	{
		// group is dereferenced for its index, so unlike openSession(FwGroup, int) it must not be
		// null in the flash queries.
		return dpApi.getFlashTimestamp(group.getIndex(), slot);
	}

	@Override
	public int getFlashVersion(FwGroup group, int slot)
	{
		return dpApi.getFlashVersion(group.getIndex(), slot);
	}

	@Override
	public int getSlotCountMax(FwGroup group)
	{
		return dpApi.getFlashSlotCountMax(group.getIndex());
	}

	/*
	 * API - Coder.
	 */
	@Override
	public boolean resetCoder(int resetMask)
	{
		return dpApi.resetCoder(resetMask);
	}

	/*
	 * Pause Feature
	 */
	@Override
	public boolean isAcquisitionPaused()
	{
		return dpApi.isAcquisitionPaused();
	}

	@Override
	public boolean setAcquisitionPause(boolean pause)
	{
		return dpApi.setAcquisitionPause(pause);
	}

	@Override
	public boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable)
	{
		return dpApi.setAcquisitionPauseResumeFromCoderEnable(enable);
	}

	@Override
	public boolean startStopCoder(boolean startStop)
	{
		return dpApi.startStopCoder(startStop);
	}

	/*
	 * Timer.
	 */
	@Override
	public boolean startStopTimer(boolean startStop)
	{
		return dpApi.startStopTimer(startStop);
	}

	/*
	 * Monitor Stream
	 */
	@Override
	public boolean monitorStream(FloatBuffer buffer)
	{
		return false;
	}

	/*
	 *
	 * Coder Value Increment/Decrement
	 */
	@Override
	public boolean incrementCoderValue(int id, int value)
	{
		return dpApi.incrementCoderValue(id, value);
	}

	@Override
	public boolean decrementCoderValue(int id, int value)
	{
		return dpApi.decrementCoderValue(id, value);
	}

	@Override
	public int getIOGroupCount()
	{
		return dpApi.getIOGroupCount();
	}

	@Override
	public String getIOGroupName(int groupId)
	{
		return dpApi.getIOGroupName(groupId);
	}

	@Override
	public int getIOGroupInputCount(int groupId)
	{
		return dpApi.getIOGroupInputCount(groupId);
	}

	@Override
	public int getIOGroupOutputCount(int groupId)
	{
		return dpApi.getIOGroupOutputCount(groupId);
	}

	@Override
	public String getIOGroupInputName(int groupId, int inputId)
	{
		return dpApi.getIOGroupInputName(groupId, inputId);
	}

	@Override
	public String getIOGroupOutputName(int groupId, int outputId)
	{
		return dpApi.getIOGroupOutputName(groupId, outputId);
	}

	@Override
	public void setIOGroupOutput(int groupId, int outputId, boolean value)
	{
		dpApi.setIOGroupOutput(groupId, outputId, value);
	}

	@Override
	public boolean getIOGroupInput(int groupId, int inputId)
	{
		return dpApi.getIOGroupInput(groupId, inputId);
	}

	@Override
	public void setIOGroupOutputs(int groupId, ByteBuffer buffer, int flagOutputs)
	{
		dpApi.setIOGroupOutputs(groupId, buffer, flagOutputs);
	}

	@Override
	public void getIOGroupInputs(int groupId, ByteBuffer buffer)
	{
		dpApi.getIOGroupInputs(groupId, buffer);
	}

	@Override
	public boolean enableIODebugSignals(boolean enable)
	{
		return dpApi.enableIODebugSignals(enable);
	}

	/**
	 * Only the three calibration ids are accepted. They are turned into the native ids 2, 3 and 4,
	 * and any other SystemInfoId throws. All four system-info methods below go through this
	 * mapping.
	 */
	private static int toInt(SystemInfoId systemInfoId)
	{
		switch (systemInfoId)
		{
		case CalibrationGainConv0:
			return 2;
		case CalibrationGainConv1:
			return 3;
		case CalibrationGainPA:
			return 4;
		}

		throw new HALInternalException("Invalid System Info Id <" + systemInfoId + ">!");
	}

	@Override
	public boolean isSystemInfoAvailable(SystemInfoId systemInfoId, boolean[] available)
	{
		return dpApi.isSystemInfoAvailable(toInt(systemInfoId), available);
	}

	@Override
	public boolean getSystemInfoSizeMax(SystemInfoId systemInfoId, int[] size_max)
	{
		return dpApi.getSystemInfoSizeMax(toInt(systemInfoId), size_max);
	}

	@Override
	public boolean readSystemInfo(SystemInfoId systemInfoId, ByteBuffer buffer)
	{
		return dpApi.readSystemInfo(toInt(systemInfoId), buffer);
	}

	@Override
	public boolean writeSystemInfo(SystemInfoId systemInfoId, ByteBuffer buffer)
	{
		return dpApi.writeSystemInfo(toInt(systemInfoId), buffer);
	}

	@Override
	public ByteBuffer computeFir(boolean modePa, double sampleFrequency, double freqMin, double freqMax, double[] minMaxUsed)
	{

		return dpApi.computeFir(modePa, sampleFrequency, freqMin, freqMax, minMaxUsed);
	}

	@Override
	public ByteBuffer convertFir(ByteBuffer coefficientsFirIn, int[] factor_fir, int max_factor_value)
	{
		return dpApi.convertFir(coefficientsFirIn, factor_fir, max_factor_value);
	}

	@Override
	public void deleteByteBuffer(ByteBuffer buffer)
	{
		dpApi.deleteByteBuffer(buffer);
	}

	@Override
	public int getFrameSizeMax(int rbprotectFrameCountLow, int rbprotectFrameCountMax)
	{
		return dpApi.getFrameSizeMax(rbprotectFrameCountLow, rbprotectFrameCountMax);
	}
}

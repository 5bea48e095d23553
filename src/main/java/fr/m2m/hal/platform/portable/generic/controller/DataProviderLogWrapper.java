/*
 * Wraps an IDataProvider and returns each wrapped result unchanged. Results pass through a helper
 * picked by their type: a boolean counts as failed when false, an int when negative, a session
 * code when it is not NoError, and a string or buffer when null. State queries, void calls and
 * getIOGroupInput go straight through without any check. Only scalar and enum arguments appear in
 * the messages; buffers and output arrays are left out.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Forwards every call to the wrapped provider and logs the failed ones: a false result, a
 * negative count, a null buffer or name, or a session error.
 */
public class DataProviderLogWrapper implements IDataProvider
{
	/**
	 * Every call goes to this provider; the wrapper keeps no other state.
	 */
	private final IDataProvider dp;

	public DataProviderLogWrapper(IDataProvider dp)
	{
		this.dp = dp;
	}

	/**
	 * The message is built only on failure, since some calls (updateStream) are polled.
	 */
	private static void logFailure(Object result, String method, Object... args)
	{
		// Example: log(-1, "updateStream", 4096) prints "[DP] updateStream(4096) failed: -1".
		StringBuilder sb = new StringBuilder("[DP] ").append(method).append('(');
		for (int i = 0; i < args.length; i++)
		{
			// A separator goes before every argument except the first.
			sb.append(i == 0 ? "" : ", ").append(args[i]);
		}
		LogSettings.printLn(sb.append(") failed: ").append(result).toString());
	}

	/**
	 * Only false is logged.
	 */
	private static boolean log(boolean result, String method, Object... args)
	{
		if (!result)
		{
			logFailure(result, method, args);
		}
		return result;
	}

	/**
	 * Only negative values are logged; zero passes as a valid count or result.
	 */
	private static int log(int result, String method, Object... args)
	{
		if (result < 0)
		{
			logFailure(result, method, args);
		}
		return result;
	}

	/**
	 * Only null is logged; the contents of a non-null result are not checked.
	 */
	private static <T> T logNull(T result, String method, Object... args)
	{
		if (result == null)
		{
			logFailure(result, method, args);
		}
		return result;
	}

	/**
	 * Any code other than NoError is logged, a null result included.
	 */
	private static EDPCSessionError log(EDPCSessionError result, String method, Object... args)
	{
		if (result != EDPCSessionError.DPC_Session_NoError)
		{
			logFailure(result, method, args);
		}
		return result;
	}

	@Override
	public boolean useEmulation()
	{
		// False here selects a mode and is not a failure, so it is not checked.
		return dp.useEmulation();
	}

	@Override
	public EDPCSessionError openSession()
	{
		return log(dp.openSession(), "openSession");
	}

	@Override
	public EDPCSessionError openSession(FwGroup group, int slot)
	{
		return log(dp.openSession(group, slot), "openSession", group, slot);
	}

	@Override
	public boolean isSessionOpened()
	{
		// State queries like this one, isAcquisitionStarted and isAcquisitionPaused are not
		// checked, because false is a valid state.
		return dp.isSessionOpened();
	}

	@Override
	public void closeSession()
	{
		// A void call has no result to check.
		dp.closeSession();
	}

	@Override
	public boolean isAcquisitionStarted()
	{
		return dp.isAcquisitionStarted();
	}

	@Override
	public boolean startAcquisition()
	{
		return log(dp.startAcquisition(), "startAcquisition");
	}

	@Override
	public boolean triggerAcquisition()
	{
		return log(dp.triggerAcquisition(), "triggerAcquisition");
	}

	@Override
	public boolean stopAcquisition()
	{
		return log(dp.stopAcquisition(), "stopAcquisition");
	}

	@Override
	public int timerAcquisition()
	{
		return log(dp.timerAcquisition(), "timerAcquisition");
	}

	@Override
	public boolean getCoderValues(ByteBuffer buffer)
	{
		// The buffer is left out of the message, which names only the call.
		return log(dp.getCoderValues(buffer), "getCoderValues");
	}

	@Override
	public boolean setCoderValues(ByteBuffer buffer, int flagCoder)
	{
		// The flag is logged but the buffer is not.
		return log(dp.setCoderValues(buffer, flagCoder), "setCoderValues", flagCoder);
	}

	@Override
	public boolean updateSettings(ByteBuffer bufferACQ, int offsetACQ, int lengthACQ, ByteBuffer bufferFTP, int offsetFTP, int lengthFTP)
	{
		// The four offsets and lengths are logged; both buffers are omitted.
		return log(dp.updateSettings(bufferACQ, offsetACQ, lengthACQ, bufferFTP, offsetFTP, lengthFTP),
			"updateSettings", offsetACQ, lengthACQ, offsetFTP, lengthFTP);
	}

	@Override
	public boolean beginStream(ByteBuffer buffer)
	{
		return log(dp.beginStream(buffer), "beginStream");
	}

	@Override
	public boolean endStream()
	{
		return log(dp.endStream(), "endStream");
	}

	@Override
	public int updateStream(int consumed)
	{
		return log(dp.updateStream(consumed), "updateStream", consumed);
	}

	@Override
	public int checkStream()
	{
		return log(dp.checkStream(), "checkStream");
	}

	@Override
	public int getFlashTimestamp(FwGroup group, int slot)
	{
		// A negative timestamp or version counts as failure; the group and slot are logged so the
		// failing slot can be identified.
		return log(dp.getFlashTimestamp(group, slot), "getFlashTimestamp", group, slot);
	}

	@Override
	public int getFlashVersion(FwGroup group, int slot)
	{
		return log(dp.getFlashVersion(group, slot), "getFlashVersion", group, slot);
	}

	@Override
	public int getSlotCountMax(FwGroup group)
	{
		// A negative maximum slot count counts as failure.
		return log(dp.getSlotCountMax(group), "getSlotCountMax", group);
	}

	@Override
	public boolean resetCoder(int resetMask)
	{
		return log(dp.resetCoder(resetMask), "resetCoder", resetMask);
	}

	@Override
	public boolean isAcquisitionPaused()
	{
		return dp.isAcquisitionPaused();
	}

	@Override
	public boolean setAcquisitionPause(boolean pause)
	{
		return log(dp.setAcquisitionPause(pause), "setAcquisitionPause", pause);
	}

	@Override
	public boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable)
	{
		return log(dp.setAcquisitionPauseResumeFromCoderEnable(enable), "setAcquisitionPauseResumeFromCoderEnable", enable);
	}

	@Override
	public boolean startStopCoder(boolean startStop)
	{
		return log(dp.startStopCoder(startStop), "startStopCoder", startStop);
	}

	@Override
	public boolean startStopTimer(boolean startStop)
	{
		return log(dp.startStopTimer(startStop), "startStopTimer", startStop);
	}

	@Override
	public boolean monitorStream(FloatBuffer buffer)
	{
		return log(dp.monitorStream(buffer), "monitorStream");
	}

	@Override
	public boolean incrementCoderValue(int id, int value)
	{
		return log(dp.incrementCoderValue(id, value), "incrementCoderValue", id, value);
	}

	@Override
	public boolean decrementCoderValue(int id, int value)
	{
		return log(dp.decrementCoderValue(id, value), "decrementCoderValue", id, value);
	}

	@Override
	public int getIOGroupCount()
	{
		return log(dp.getIOGroupCount(), "getIOGroupCount");
	}

	@Override
	public String getIOGroupName(int groupId)
	{
		return logNull(dp.getIOGroupName(groupId), "getIOGroupName", groupId);
	}

	@Override
	public int getIOGroupInputCount(int groupId)
	{
		return log(dp.getIOGroupInputCount(groupId), "getIOGroupInputCount", groupId);
	}

	@Override
	public int getIOGroupOutputCount(int groupId)
	{
		return log(dp.getIOGroupOutputCount(groupId), "getIOGroupOutputCount", groupId);
	}

	@Override
	public String getIOGroupInputName(int groupId, int inputId)
	{
		return logNull(dp.getIOGroupInputName(groupId, inputId), "getIOGroupInputName", groupId, inputId);
	}

	@Override
	public String getIOGroupOutputName(int groupId, int outputId)
	{
		return logNull(dp.getIOGroupOutputName(groupId, outputId), "getIOGroupOutputName", groupId, outputId);
	}

	@Override
	public void setIOGroupOutput(int groupId, int outputId, boolean value)
	{
		// This and the other void IO-group calls are forwarded without logging.
		dp.setIOGroupOutput(groupId, outputId, value);
	}

	@Override
	public boolean getIOGroupInput(int groupId, int inputId)
	{
		// false is an input level here, not a failure.
		return dp.getIOGroupInput(groupId, inputId);
	}

	@Override
	public void setIOGroupOutputs(int groupId, ByteBuffer buffer, int flagOutputs)
	{
		dp.setIOGroupOutputs(groupId, buffer, flagOutputs);
	}

	@Override
	public void getIOGroupInputs(int groupId, ByteBuffer buffer)
	{
		dp.getIOGroupInputs(groupId, buffer);
	}

	@Override
	public boolean enableIODebugSignals(boolean enable)
	{
		return log(dp.enableIODebugSignals(enable), "enableIODebugSignals", enable);
	}

	@Override
	public boolean isSystemInfoAvailable(SystemInfoId systemInfoId, boolean[] available)
	{
		// Only the info id is logged; the output array is not.
		return log(dp.isSystemInfoAvailable(systemInfoId, available), "isSystemInfoAvailable", systemInfoId);
	}

	@Override
	public boolean getSystemInfoSizeMax(SystemInfoId systemInfoId, int[] size_max)
	{
		return log(dp.getSystemInfoSizeMax(systemInfoId, size_max), "getSystemInfoSizeMax", systemInfoId);
	}

	@Override
	public boolean readSystemInfo(SystemInfoId systemInfoId, ByteBuffer buffer)
	{
		return log(dp.readSystemInfo(systemInfoId, buffer), "readSystemInfo", systemInfoId);
	}

	@Override
	public boolean writeSystemInfo(SystemInfoId systemInfoId, ByteBuffer buffer)
	{
		return log(dp.writeSystemInfo(systemInfoId, buffer), "writeSystemInfo", systemInfoId);
	}

	@Override
	public ByteBuffer computeFir(boolean modePa, double sampleFrequency, double freqMin, double freqMax, double[] minMaxUsed)
	{
		// The four scalar inputs are logged; the minMaxUsed array is not.
		return logNull(dp.computeFir(modePa, sampleFrequency, freqMin, freqMax, minMaxUsed),
			"computeFir", modePa, sampleFrequency, freqMin, freqMax);
	}

	@Override
	public ByteBuffer convertFir(ByteBuffer coefficientsFirIn, int[] factor_fir, int max_factor_value)
	{
		// Only the maximum factor is logged; the input buffer and the factor array are not.
		return logNull(dp.convertFir(coefficientsFirIn, factor_fir, max_factor_value), "convertFir", max_factor_value);
	}

	@Override
	public void deleteByteBuffer(ByteBuffer buffer)
	{
		// Forwarded as is; there is no result to check.
		dp.deleteByteBuffer(buffer);
	}

	@Override
	public int getFrameSizeMax(int rbprotectFrameCountLow, int rbprotectFrameCountMax)
	{
		// Both frame counts are logged so a negative maximum size can be traced to its inputs.
		return log(dp.getFrameSizeMax(rbprotectFrameCountLow, rbprotectFrameCountMax),
			"getFrameSizeMax", rbprotectFrameCountLow, rbprotectFrameCountMax);
	}
}

// Stand-in for the native data-provider library's memory and timer helpers (emulated unit, see
// DataProviderAPINative): buffers are plain direct buffers and timer periods are no-ops.
package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;

public final class NativeMethods
{
	private NativeMethods()
	{
	}

	/**
	 * A direct buffer of the given capacity, or null when the memory is not available. The lock
	 * flag (pinning the pages for the unit's DMA) has nothing to pin here.
	 */
	public static ByteBuffer BufferAllocate(int capacity, boolean lock)
	{
		try
		{
			return ByteBuffer.allocateDirect(capacity);
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
	}

	public static boolean fillBuffer(ByteBuffer buffer, byte value)
	{
		byte[] chunk = new byte[Math.min(buffer.capacity(), 1 << 16)];
		java.util.Arrays.fill(chunk, value);
		ByteBuffer all = buffer.duplicate();
		all.clear();
		while (all.hasRemaining())
		{
			all.put(chunk, 0, Math.min(chunk.length, all.remaining()));
		}
		return true;
	}

	public static void BufferRelease(ByteBuffer buffer)
	{
		// Direct buffers are freed by the garbage collector.
	}

	public static void PeriodBegin(int periodMs)
	{
		// The JVM's timer resolution is not changed.
	}

	public static void PeriodEnd(int periodMs)
	{
	}

	public static void generateNativeCrash()
	{
		Runtime.getRuntime().halt(134);
	}
}

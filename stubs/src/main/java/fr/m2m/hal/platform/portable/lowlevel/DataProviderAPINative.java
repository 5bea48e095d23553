// Stand-in for the native data-provider library and the acquisition unit behind it: an emulated
// unit whose flash slots, frame rate, IO groups and limits come from device.properties (classpath).
// Frames follow the layout FrameCharacterizer reads and are built from the last settings buffer sent.
package fr.m2m.hal.platform.portable.lowlevel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class DataProviderAPINative
{
	private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;
	private static final int CODER_COUNT = 5;
	private static final int TIME_CODER = 3;
	private static final int FRAME_HEADER = 20;
	private static final int BLOCK_BYTES = 24;
	/** The settings buffer's header group (3 words) and block group (64 x 6 words). */
	private static final int SETTINGS_TABLE = 12;
	private static final int ERR_NO_FIRMWARE = -2;

	private static DataProviderAPINative instance;

	public static synchronized DataProviderAPINative getInstance()
	{
		if (instance == null)
		{
			instance = new DataProviderAPINative();
		}
		return instance;
	}

	private final Properties device = new Properties();
	/** [group][slot] = {version, timestamp, frameVersion}, null for an empty slot. */
	private final int[][][] flash;
	private final String[] ioNames;
	private final String[][] ioInputs;
	private final boolean[][] ioOutputs;
	private final String[][] ioOutputNames;
	private final Map<Integer, byte[]> systemInfo = new HashMap<>();
	private final int[] coders = new int[CODER_COUNT];
	private final long framePeriodNs;

	private int[] loadedFw;
	private boolean sessionOpened;
	private int lastOpenError;
	private byte[] settings;
	private boolean acquiring, paused, pauseFromCoder, codersRunning, timerRunning = true;
	private long timerStartNs = System.nanoTime();
	private int timerFrozenMs;
	private int frameId;

	private ByteBuffer ring;
	private int writePos, ready;
	private boolean streamError;
	private long lastFrameNs;

	private DataProviderAPINative()
	{
		try (InputStream in = DataProviderAPINative.class.getResourceAsStream("/device.properties"))
		{
			device.load(in);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		flash = new int[2][][];
		for (int g = 0; g < flash.length; g++)
		{
			flash[g] = new int[intProp("flash." + g + ".slots")][];
			for (int s = 0; s < flash[g].length; s++)
			{
				String fw = device.getProperty("flash." + g + "." + s);
				if (fw != null)
				{
					String[] f = fw.split(";");
					flash[g][s] = new int[] { Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()) };
				}
			}
		}
		framePeriodNs = (long) (1e9 / Double.parseDouble(device.getProperty("frameRate").trim()));
		int groups = intProp("io.groups");
		ioNames = new String[groups];
		ioInputs = new String[groups][];
		ioOutputNames = new String[groups][];
		ioOutputs = new boolean[groups][];
		for (int g = 0; g < groups; g++)
		{
			ioNames[g] = device.getProperty("io." + g + ".name");
			ioInputs[g] = device.getProperty("io." + g + ".inputs").split(",");
			ioOutputNames[g] = device.getProperty("io." + g + ".outputs").split(",");
			ioOutputs[g] = new boolean[ioOutputNames[g].length];
		}
	}

	private int intProp(String key)
	{
		return Integer.parseInt(device.getProperty(key).trim());
	}

	public boolean isEmulationMode()
	{
		return true;
	}

	/*
	 * Sessions and flash
	 */
	public synchronized boolean openSession()
	{
		return openSessionFromSlot(-1, -1);
	}

	/**
	 * Loads the firmware of the slot and opens a session on it; group -1 with slot -1 reopens the
	 * firmware already loaded. An empty slot leaves no firmware loaded.
	 */
	public synchronized boolean openSessionFromSlot(int group, int slot)
	{
		closeSession();
		if (group != -1 || slot != -1)
		{
			loadedFw = flash[group][slot];
		}
		sessionOpened = loadedFw != null;
		lastOpenError = sessionOpened ? 0 : ERR_NO_FIRMWARE;
		frameId = 0;
		return sessionOpened;
	}

	public synchronized boolean getLastOpenSessionInfo(int[] lastErrorCode, int[] retry)
	{
		lastErrorCode[0] = lastOpenError;
		retry[0] = 0;
		return lastOpenError == 0;
	}

	public synchronized boolean isSessionOpened()
	{
		return sessionOpened;
	}

	public synchronized void closeSession()
	{
		acquiring = false;
		sessionOpened = false;
	}

	/** 0 for an empty slot. */
	private int flashField(int group, int slot, int field)
	{
		return flash[group][slot] == null ? 0 : flash[group][slot][field];
	}

	public int getFlashVersion(int group, int slot)
	{
		return flashField(group, slot, 0);
	}

	public int getFlashTimestamp(int group, int slot)
	{
		return flashField(group, slot, 1);
	}

	public int getFlashSlotCountMax(int group)
	{
		return flash[group].length;
	}

	/*
	 * Acquisition
	 */
	public synchronized boolean startAcquisition()
	{
		if (!sessionOpened || frameSize() <= 0)
		{
			return false;
		}
		acquiring = true;
		timerStartNs = System.nanoTime();
		timerFrozenMs = 0;
		lastFrameNs = timerStartNs;
		return true;
	}

	public synchronized boolean stopAcquisition()
	{
		acquiring = false;
		return sessionOpened;
	}

	/** Adds one frame to the stream at once. */
	public synchronized boolean triggerAcquisition()
	{
		if (!sessionOpened || frameSize() <= 0)
		{
			return false;
		}
		if (ring != null && !streamError)
		{
			addFrame();
		}
		return true;
	}

	/** While pause-from-coder is enabled, stopped coders pause the acquisition as well. */
	public synchronized boolean isAcquisitionPaused()
	{
		return paused || (pauseFromCoder && !codersRunning);
	}

	public synchronized boolean setAcquisitionPause(boolean pause)
	{
		paused = pause;
		return true;
	}

	public synchronized boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable)
	{
		pauseFromCoder = enable;
		return true;
	}

	/*
	 * Coders and timer
	 */
	public synchronized boolean startStopCoder(boolean start)
	{
		codersRunning = start;
		return true;
	}

	public synchronized boolean getCoderValues(ByteBuffer buffer)
	{
		for (int i = 0; i < CODER_COUNT; i++)
		{
			buffer.putInt(buffer.position() + 4 * i, coders[i]);
		}
		return true;
	}

	/** Writes coder i from the i-th int of the buffer when bit i of flags is set. */
	public synchronized boolean setCoderValues(ByteBuffer buffer, int flags)
	{
		for (int i = 0; i < CODER_COUNT; i++)
		{
			if ((flags & (1 << i)) != 0)
			{
				coders[i] = buffer.getInt(buffer.position() + 4 * i);
			}
		}
		return true;
	}

	public synchronized boolean resetCoder(int mask)
	{
		for (int i = 0; i < CODER_COUNT; i++)
		{
			if ((mask & (1 << i)) != 0)
			{
				coders[i] = 0;
			}
		}
		return true;
	}

	public synchronized boolean incrementCoderValue(int id, int value)
	{
		if (id < 0 || id >= CODER_COUNT)
		{
			return false;
		}
		coders[id] += value;
		return true;
	}

	public boolean decrementCoderValue(int id, int value)
	{
		return incrementCoderValue(id, -value);
	}

	/** Milliseconds since the acquisition started, frozen while the timer is stopped. */
	public synchronized int getTimerAcquisition()
	{
		return timerRunning ? (int) ((System.nanoTime() - timerStartNs) / 1_000_000L) : timerFrozenMs;
	}

	public synchronized boolean startStopTimer(boolean start)
	{
		if (start && !timerRunning)
		{
			timerStartNs = System.nanoTime() - timerFrozenMs * 1_000_000L;
		}
		else if (!start && timerRunning)
		{
			timerFrozenMs = getTimerAcquisition();
		}
		timerRunning = start;
		return true;
	}

	/*
	 * IO groups
	 */
	public int getIOGroupCount()
	{
		return ioNames.length;
	}

	public String getIOGroupName(int g)
	{
		return ioNames[g];
	}

	public int getIOGroupInputCount(int g)
	{
		return ioInputs[g].length;
	}

	public int getIOGroupOutputCount(int g)
	{
		return ioOutputs[g].length;
	}

	public String getIOGroupInputName(int g, int i)
	{
		return ioInputs[g][i];
	}

	public String getIOGroupOutputName(int g, int o)
	{
		return ioOutputNames[g][o];
	}

	public synchronized void setIOGroupOutput(int g, int o, boolean value)
	{
		ioOutputs[g][o] = value;
	}

	/** Input i reads output i back; an input without an output reads false. */
	public synchronized boolean getIOGroupInput(int g, int i)
	{
		return i < ioOutputs[g].length && ioOutputs[g][i];
	}

	/** One byte per output from the buffer's position; only outputs whose flag bit is set change. */
	public synchronized void setIOGroupOutputs(int g, ByteBuffer buffer, int flags)
	{
		for (int o = 0; o < ioOutputs[g].length; o++)
		{
			if ((flags & (1 << o)) != 0)
			{
				ioOutputs[g][o] = buffer.get(buffer.position() + o) != 0;
			}
		}
	}

	/** One byte per input (0 or 1) from the buffer's position. */
	public synchronized void getIOGroupInputs(int g, ByteBuffer buffer)
	{
		for (int i = 0; i < ioInputs[g].length; i++)
		{
			buffer.put(buffer.position() + i, (byte) (getIOGroupInput(g, i) ? 1 : 0));
		}
	}

	public boolean enableIODebugSignals(boolean enable)
	{
		// The emulated unit has no debug lines to drive.
		return true;
	}

	/*
	 * System info: byte blobs per id
	 */
	public synchronized boolean isSystemInfoAvailable(int id, boolean[] available)
	{
		available[0] = systemInfo.containsKey(id);
		return true;
	}

	public boolean getSystemInfoSizeMax(int id, int[] sizeMax)
	{
		sizeMax[0] = intProp("systemInfo.sizeMax");
		return true;
	}

	/** Copies the blob at the buffer's position, which does not move. */
	public synchronized boolean readSystemInfo(int id, ByteBuffer buffer)
	{
		byte[] blob = systemInfo.get(id);
		if (blob == null)
		{
			return false;
		}
		buffer.duplicate().put(blob);
		return true;
	}

	/** Stores the buffer's remaining bytes, which must fit the maximum size. */
	public synchronized boolean writeSystemInfo(int id, ByteBuffer buffer)
	{
		if (buffer.remaining() > intProp("systemInfo.sizeMax"))
		{
			return false;
		}
		byte[] blob = new byte[buffer.remaining()];
		buffer.duplicate().get(blob);
		systemInfo.put(id, blob);
		return true;
	}

	/*
	 * Settings
	 */
	/** Keeps a copy of the acquisition settings (header and block table first); FTP data is not used. */
	public synchronized boolean updateSettings(ByteBuffer acq, int offsetAcq, int lengthAcq, ByteBuffer ftp, int offsetFtp, int lengthFtp)
	{
		if (!sessionOpened)
		{
			return false;
		}
		byte[] copy = new byte[lengthAcq];
		ByteBuffer src = acq.duplicate();
		src.limit(offsetAcq + lengthAcq).position(offsetAcq);
		src.get(copy);
		settings = copy;
		return true;
	}

	private ByteBuffer settingsView()
	{
		return ByteBuffer.wrap(settings).order(ByteOrder.nativeOrder());
	}

	/** The settings' frame_size, 0 without settings. */
	private int frameSize()
	{
		return settings == null ? 0 : settingsView().getInt(4);
	}

	/**
	 * The unit's frame size limit when it must keep rbprotectFrameCountMax frames in its memory.
	 */
	public int getFrameSizeMax(int rbprotectFrameCountLow, int rbprotectFrameCountMax)
	{
		return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(device.getProperty("memory").trim()) / rbprotectFrameCountMax);
	}

	/*
	 * Stream
	 */
	public synchronized boolean beginStream(ByteBuffer buffer)
	{
		if (buffer == null || !buffer.isDirect())
		{
			return false;
		}
		ring = buffer.duplicate().order(LE);
		writePos = 0;
		ready = 0;
		streamError = false;
		lastFrameNs = System.nanoTime();
		return true;
	}

	public synchronized boolean endStream()
	{
		boolean wasStreaming = ring != null;
		ring = null;
		return wasStreaming;
	}

	/** Frees consumed bytes, adds the frames due, and returns the bytes ready (-1 on a stream error). */
	public synchronized int updateStream(int consumed)
	{
		if (ring == null || consumed > ready)
		{
			return -1;
		}
		ready -= consumed;
		produce();
		return streamError ? -1 : ready;
	}

	public synchronized int checkStream()
	{
		produce();
		return streamError ? -1 : 0;
	}

	/** Adds the frames due at the frame rate since the last call while the acquisition runs. */
	private void produce()
	{
		long now = System.nanoTime();
		if (ring == null || !acquiring || isAcquisitionPaused() || streamError)
		{
			lastFrameNs = now;
			return;
		}
		while (now - lastFrameNs >= framePeriodNs && !streamError)
		{
			lastFrameNs += framePeriodNs;
			addFrame();
		}
	}

	/** Writes the next frame after the last one; a frame that finds no room sets the stream error. */
	private void addFrame()
	{
		int size = frameSize();
		if (size <= 0 || ring.capacity() % size != 0 || ready + size > ring.capacity())
		{
			streamError = true;
			return;
		}
		ByteBuffer f = ring.duplicate();
		f.limit(writePos + size).position(writePos);
		writeFrame(f.slice().order(LE), size);
		writePos = (writePos + size) % ring.capacity();
		ready += size;
		frameId++;
		if (codersRunning)
		{
			coders[TIME_CODER]++;
		}
	}

	private void writeFrame(ByteBuffer f, int size)
	{
		f.put(new byte[size]).clear();
		ByteBuffer s = settingsView();
		int ids = s.getInt(0);
		int n = s.getInt(8);
		f.putInt(0, loadedFw[2]).putInt(4, size).putInt(8, frameId);
		f.putShort(12, (short) ids).putShort(14, (short) (ids >>> 16)).putInt(16, n);
		for (int b = 0; b < n; b++)
		{
			int[] blk = new int[6];
			for (int w = 0; w < 6; w++)
			{
				blk[w] = s.getInt(SETTINGS_TABLE + b * BLOCK_BYTES + 4 * w);
				f.putInt(FRAME_HEADER + b * BLOCK_BYTES + 4 * w, blk[w]);
			}
			writeBlock(f, s, n, blk[0], blk[1], blk[2], Math.max(blk[3], 1), blk[4], blk[5]);
		}
	}

	private void writeBlock(ByteBuffer f, ByteBuffer s, int n, int type, int salvo, int data, int shots, int off, int len)
	{
		switch (type)
		{
		case 0: // trigger: timestamp, then the coders
			for (int w = 0; w < Math.min(len / 4, 1 + CODER_COUNT); w++)
			{
				f.putInt(off + 4 * w, w == 0 ? getTimerAcquisition() : coders[w - 1]);
			}
			break;
		case 1: // signal: shots x samples int16
			int samples = len / 2 / shots;
			for (int k = 0; k < shots; k++)
			{
				for (int i = 0; i < samples; i++)
				{
					f.putShort(off + 2 * (k * samples + i), (short) echo(k, i, samples));
				}
			}
			break;
		case 2: // peak
		case 3: // peak echo: one {sampleIndex, amplitude} record per shot
			int range = 1024;
			for (int b = 0; b < n; b++)
			{
				int t = SETTINGS_TABLE + b * BLOCK_BYTES;
				if (s.getInt(t) == 1 && s.getInt(t + 4) == salvo && s.getInt(t + 8) == data)
				{
					range = s.getInt(t + 20) / 2 / Math.max(s.getInt(t + 12), 1);
					break;
				}
			}
			for (int k = 0; k < Math.min(shots, len / 8); k++)
			{
				int idx = echoIndex(k, range);
				f.putInt(off + 8 * k, idx).putFloat(off + 8 * k + 4, idx < 0 ? 0f : echoAmplitude(k));
			}
			break;
		case 4: // TFM image: int16 pixels, a spot moving in depth
			int pixels = len / 2, side = Math.max(1, (int) Math.sqrt(pixels)), rows = (pixels + side - 1) / side;
			int row = echoIndex(0, rows);
			double sigma = Math.max(1, side / 8.0);
			for (int p = 0; p < pixels; p++)
			{
				double dr = p / side - row, dc = p % side - side / 2;
				f.putShort(off + 2 * p, (short) (row < 0 ? 0 : echoAmplitude(0) * Math.exp(-(dr * dr + dc * dc) / (2 * sigma * sigma))));
			}
			break;
		default:
			break;
		}
	}

	/** Depth of the echo of a shot: moves with the frame id; every tenth frame of a shot has none (-1). */
	private int echoIndex(int shot, int samples)
	{
		if ((frameId + shot) % 10 == 9)
		{
			return -1;
		}
		return (int) (samples * (0.25 + 0.5 * ((frameId + 4 * shot) % 50) / 50.0));
	}

	private float echoAmplitude(int shot)
	{
		return 8000f + 2000f * (shot % 4);
	}

	/** A Gaussian-windowed burst at the echo depth. */
	private double echo(int shot, int i, int samples)
	{
		int c = echoIndex(shot, samples);
		if (c < 0)
		{
			return 0;
		}
		double w = Math.max(2, samples / 40.0), x = i - c;
		return echoAmplitude(shot) * Math.exp(-(x * x) / (w * w)) * Math.cos(2 * Math.PI * x / 8);
	}

	/*
	 * FIR
	 */
	/**
	 * Windowed-sinc (Hamming) band-pass with the band clamped to [0, fs/2]; fewer taps in PA mode.
	 * Returns null when no band is left.
	 */
	public ByteBuffer computeFir(boolean modePa, double fs, double freqMin, double freqMax, double[] minMaxUsed)
	{
		double lo = Math.max(freqMin, 0), hi = Math.min(freqMax, fs / 2);
		if (!(fs > 0) || !(lo < hi))
		{
			return null;
		}
		minMaxUsed[0] = lo;
		minMaxUsed[1] = hi;
		int taps = intProp(modePa ? "fir.taps.pa" : "fir.taps.mono"), m = taps - 1;
		ByteBuffer out = ByteBuffer.allocateDirect(8 * taps).order(LE);
		for (int i = 0; i < taps; i++)
		{
			double k = i - m / 2.0;
			double h = 2 * hi / fs * sinc(2 * hi / fs * k) - 2 * lo / fs * sinc(2 * lo / fs * k);
			out.putDouble(8 * i, h * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / m)));
		}
		return out;
	}

	private static double sinc(double x)
	{
		return x == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
	}

	/**
	 * Scales by the largest power of two (at most 2^30) that keeps every coefficient within max.
	 */
	public ByteBuffer convertFir(ByteBuffer in, int[] factor, int max)
	{
		DoubleBuffer d = in.duplicate().order(LE).asDoubleBuffer();
		double[] c = new double[d.remaining()];
		d.get(c);
		double peak = 0;
		for (double v : c)
		{
			peak = Math.max(peak, Math.abs(v));
		}
		int shift = 0;
		while (shift < 30 && peak * (1L << (shift + 1)) <= max)
		{
			shift++;
		}
		ByteBuffer out = ByteBuffer.allocateDirect(4 * c.length).order(LE);
		for (int i = 0; i < c.length; i++)
		{
			out.putInt(4 * i, (int) Math.round(c[i] * (1 << shift)));
		}
		factor[0] = 1 << shift;
		return out;
	}

	public void deleteByteBuffer(ByteBuffer buffer)
	{
		// Direct buffers are freed by the garbage collector.
	}
}

// Stand-in for the native high-performance data-processing library (HPDP) that post-processes
// frames: a context records what it was created for, and processing copies the firmware frame,
// since the software frame of this firmware has the firmware frame's layout.
package fr.m2m.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class HighPerformanceDataProcessing {

	private static final Map<Long, String> contexts = new ConcurrentHashMap<>();
	private static final AtomicLong nextContext = new AtomicLong(1);

	private HighPerformanceDataProcessing() {
	}

	public static void HPDP_Initialize() {
	}

	/** Releases every context left. */
	public static void HPDP_Terminate() {
		contexts.clear();
	}

	/** A context handle, never 0. */
	public static long HPDP_CreateContext(int firmwareCategory, int settingsMajorId, int settingsMinorId, int salvoCount,
			int frameFwSize, int frameSwSize) {
		final long context = nextContext.getAndIncrement();
		contexts.put(context, "firmwareCategory=" + firmwareCategory + "\nsettingsId=" + settingsMajorId + "." + settingsMinorId
				+ "\nsalvoCount=" + salvoCount + "\nframeFwSize=" + frameFwSize + "\nframeSwSize=" + frameSwSize + "\n");
		return context;
	}

	public static void HPDP_ReleaseContext(long context) {
		contexts.remove(context);
	}

	/**
	 * Writes the software frame of fwFrame into swFrame (both from their position); false for an
	 * unknown context or a too small destination.
	 */
	public static boolean HPDP_ProcessFrame(long context, ByteBuffer fwFrame, ByteBuffer swFrame) {
		if (!contexts.containsKey(context) || swFrame.remaining() < fwFrame.remaining()) {
			return false;
		}
		swFrame.duplicate().put(fwFrame.duplicate());
		return true;
	}

	public static boolean HPDP_ExportContext(long context, String fileName) {
		final String description = contexts.get(context);
		if (description == null) {
			return false;
		}
		try (FileWriter writer = new FileWriter(fileName)) {
			writer.write(description);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

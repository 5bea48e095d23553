// Stand-in for the host application's core library (logging settings and stopwatch): logs go to
// stdout.
package fr.cea.impact.core;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class LogSettings {

	/** Logs the FIR design steps. */
	public static boolean LOG_FIR_FREQUENCY;

	private static final Set<String> condPrinted = new HashSet<>();

	private LogSettings() {
	}

	public static void printLn() {
		System.out.println();
	}

	public static void printLn(String message) {
		System.out.println(message);
	}

	public static void printLn(String message, Throwable t) {
		System.out.println(message + ": " + t);
	}

	/**
	 * Prints the message only the first time the key is used since the last resetCond(key).
	 */
	public static void printLnCond(String key, String message) {
		synchronized (condPrinted) {
			if (!condPrinted.add(key)) {
				return;
			}
		}
		printLn(key + ": " + message);
	}

	public static void resetCond(String key) {
		resetCond(key, true);
	}

	/**
	 * Lets the key print again; when logReset is set and the key had printed, says it is cleared.
	 */
	public static void resetCond(String key, boolean logReset) {
		boolean wasPrinted;
		synchronized (condPrinted) {
			wasPrinted = condPrinted.remove(key);
		}
		if (wasPrinted && logReset) {
			printLn(key + ": cleared");
		}
	}

	/** A stopwatch. */
	public static class Chrono {
		private long startNs;
		private long stopNs;

		public void start() {
			startNs = System.nanoTime();
			stopNs = startNs;
		}

		public void stop() {
			stopNs = System.nanoTime();
		}

		public String getDeltaMsStr() {
			return String.format(Locale.ROOT, "%.3f ms", (stopNs - startNs) / 1e6);
		}

		public String getDeltaMsStr(String label) {
			return label + " : " + getDeltaMsStr();
		}
	}
}

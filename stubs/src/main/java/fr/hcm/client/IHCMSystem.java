// Stand-in for the hardware-control service client (HCM) of the host application.
package fr.hcm.client;

public interface IHCMSystem {
	String getSystemName();

	/**
	 * Starts sampling the probe every periodMs, one CSV row per sample in logFile (no file when
	 * null). False when already running or the file cannot be written.
	 */
	boolean startProbeMonitoring(String logFile, int periodMs);

	/**
	 * False when monitoring was not running.
	 */
	boolean stopProbeMonitoring();

	void terminateToggleApp();

	void terminate();
}

// Stand-in for the hardware-control service client (HCM): a plain local implementation of IHCMSystem.
package fr.hcm.client;

import java.io.FileWriter;
import java.io.IOException;

/**
 * A single background thread, started and stopped under this object's lock, appends a CSV row
 * every periodMs when a log file is given, always reporting the probe as connected;
 * terminateToggleApp does nothing.
 */
public class HCMSystem implements IHCMSystem {
	private final String systemName;
	private Thread monitoring;
	private volatile boolean monitoringOn;

	public HCMSystem(String systemName) {
		this.systemName = systemName;
	}

	@Override
	public String getSystemName() {
		return systemName;
	}

	@Override
	public synchronized boolean startProbeMonitoring(String logFile, int periodMs) {
		if (monitoring != null) {
			return false;
		}
		final FileWriter writer;
		try {
			writer = logFile == null ? null : new FileWriter(logFile, false);
			if (writer != null) {
				writer.write("time_ms;system;probe_connected\n");
				writer.flush();
			}
		} catch (IOException e) {
			return false;
		}
		monitoringOn = true;
		final long t0 = System.currentTimeMillis();
		monitoring = new Thread(() -> {
			try {
				while (monitoringOn) {
					if (writer != null) {
						writer.write((System.currentTimeMillis() - t0) + ";" + systemName + ";1\n");
						writer.flush();
					}
					Thread.sleep(periodMs);
				}
			} catch (IOException | InterruptedException e) {
				// monitoring ends
			} finally {
				try {
					if (writer != null) {
						writer.close();
					}
				} catch (IOException e) {
					// nothing more to write
				}
			}
		}, "HCM probe monitoring");
		monitoring.start();
		return true;
	}

	@Override
	public synchronized boolean stopProbeMonitoring() {
		if (monitoring == null) {
			return false;
		}
		monitoringOn = false;
		monitoring.interrupt();
		try {
			monitoring.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		monitoring = null;
		return true;
	}

	@Override
	public void terminateToggleApp() {
		// no toggle application in this stand-in
	}

	@Override
	public void terminate() {
		stopProbeMonitoring();
	}
}

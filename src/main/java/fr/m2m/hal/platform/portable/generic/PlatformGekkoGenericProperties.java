/*
 * Reads the platform limits from a properties file and answers each limit getter by looking up one
 * fixed key, trimming its value and parsing it. Values are read from the loaded Properties at each
 * call, so load must run first; until then every getter throws for a missing key.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.IPlatformProperties;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The platform's limits, read from its platform.properties file by load().
 */
public class PlatformGekkoGenericProperties implements IPlatformProperties {
	private final Properties properties = new Properties();

	/**
	 * Adds to the keys already held: a second load overrides only the keys it repeats and keeps
	 * the others. An IOException is wrapped in a HALInternalException.
	 */
	public void load(File propertiesFile) {
		try (Reader reader = Files.newBufferedReader(propertiesFile.toPath())) {
			properties.load(reader);
		} catch (IOException e) {
			throw new HALInternalException("Fail to load platform properties <" + propertiesFile + ">", e);
		}
	}

	/**
	 * A missing key throws instead of taking a default; the trim lets a value such as " 64 "
	 * parse.
	 */
	private String get(String key) {
		String value = properties.getProperty(key);
		if (value == null) {
			throw new HALInternalException("Platform property <" + key + "> missing");
		}
		return value.trim();
	}

	/**
	 * A value that is not a number throws NumberFormatException as it is, unwrapped.
	 */
	protected double getDouble(String key) {
		return Double.parseDouble(get(key));
	}

	private int getInt(String key) {
		return Integer.parseInt(get(key));
	}

	public int getCountOfCoderMax() {
		return getInt("coderCount");
	}

	@Override
	public int getCountOfPAChannelMax() {
		return getInt("paChannelCount");
	}

	@Override
	public int getCountOfPAChannelEmissionMax() {
		return getInt("paChannelEmissionCount");
	}

	@Override
	public int getCountOfPAChannelReceptionMax() {
		return getInt("paChannelReceptionCount");
	}

	@Override
	public int getCountOfConvChannelReceptionMax() {
		return getInt("convChannelReceptionCount");
	}

	@Override
	public double getConvPulseTensionMinSettingFw() {
		return getDouble("convPulseVoltageMin");
	}

	@Override
	public double getConvPulseTensionMaxSettingFw() {
		return getDouble("convPulseVoltageMax");
	}

	@Override
	public long getFifoMemorySize() {
		// Parsed as a long because the byte count can exceed the int range, e.g. 4294967296.
		return Long.parseLong(get("fifoMemorySize"));
	}
}

/*
 * Loads a properties file once in the constructor and serves each firmware limit by reading its
 * key on every call, trimming the value and parsing it as int or double. A missing key throws
 * HALInternalException at that call, while a malformed number throws NumberFormatException from
 * the parse, unwrapped. The object returns itself for the generic, standard and TFM views and
 * refuses the ATFM view.
 */
package fr.m2m.hal.fw.properties;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties of the TFM firmware, read from its fw.properties; a missing key fails when read. The TFM
 * firmware also acquires classic salvoes, so it is its own standard view.
 */
public class GekkoFwTFMProperties implements IGekkoFwTFMProperties, IGekkoFwStandardProperties {
	/**
	 * Filled only by the constructor; the getters only read it afterwards.
	 */
	private final Properties properties = new Properties();

	public GekkoFwTFMProperties(File propertiesFile) {
		// Try-with-resources closes the stream even when load fails; an unreadable file is
		// rethrown as HALInternalException with the IOException as its cause.
		try (InputStream in = new FileInputStream(propertiesFile)) {
			properties.load(in);
		} catch (IOException e) {
			throw new HALInternalException("Fail to load firmware properties <" + propertiesFile + ">", e);
		}
	}

	private String get(String key) {
		String value = properties.getProperty(key);
		if (value == null) {
			throw new HALInternalException("Missing firmware property <" + key + ">");
		}
		// Properties keeps trailing spaces in a value, so trimming lets "3 " parse as 3.
		return value.trim();
	}

	private int getInt(String key) {
		return Integer.parseInt(get(key));
	}

	private double getDouble(String key) {
		return Double.parseDouble(get(key));
	}

	@Override
	public int getFwVersion() {
		return getInt("fwVersion");
	}

	@Override
	public int getFwTimestamp() {
		return getInt("fwTimestamp");
	}

	@Override
	public int getFrameVersion() {
		return getInt("frameVersion");
	}

	@Override
	public IGekkoGenericFwGenericProperties asFwGenericProperties() {
		// The class implements both the TFM and the standard interfaces, which both extend the
		// generic one, so the same instance serves all three views.
		return this;
	}

	@Override
	public IGekkoFwStandardProperties asFwStandardProperties() {
		return this;
	}

	@Override
	public IGekkoFwTFMProperties asFwTFMProperties() {
		return this;
	}

	@Override
	public IGeneralPlatformProperties.IATFMPlatformProperties asFwATFMProperties() {
		// This view always throws, as the class holds no ATFM properties.
		throw new HALUnsupportedOperationException("Not an ATFM firmware");
	}

	@Override
	public int getSignalGateCountMax() {
		return getInt("signalGateCountMax");
	}

	@Override
	public int getPeakGateCountMax() {
		return getInt("peakGateCountMax");
	}

	@Override
	public double getAnalogGainPAMax() {
		return getDouble("analogGainPAMax");
	}

	@Override
	public double getAnalogGainConvMax() {
		return getDouble("analogGainConvMax");
	}

	@Override
	public double getAnalogGainPAMaxForCalibration() {
		return getDouble("analogGainPAMaxForCalibration");
	}

	@Override
	public double getAnalogGainConvMaxForCalibration() {
		return getDouble("analogGainConvMaxForCalibration");
	}

	@Override
	public double getConvAmplitudeMinValue() {
		return getDouble("convAmplitudeMinValue");
	}

	@Override
	public double getConvAmplitudeMaxValue() {
		return getDouble("convAmplitudeMaxValue");
	}

	@Override
	public double getConvAmplitudeRefValue() {
		return getDouble("convAmplitudeRefValue");
	}

	@Override
	public double getPASumAmplitudeMinValue() {
		// The phased-array sum keys use a lowercase pa prefix, as in paSumAmplitudeMinValue.
		return getDouble("paSumAmplitudeMinValue");
	}

	@Override
	public double getPASumAmplitudeMaxValue() {
		return getDouble("paSumAmplitudeMaxValue");
	}

	@Override
	public double getPASumAmplitudeRefValue() {
		return getDouble("paSumAmplitudeRefValue");
	}

	@Override
	public double getPAPipeDelay() {
		return getDouble("paPipeDelay");
	}

	@Override
	public double getPAOffsetEmission_A() {
		// The _A and _B method suffixes map to keys without an underscore: paOffsetEmissionA and
		// paOffsetEmissionB.
		return getDouble("paOffsetEmissionA");
	}

	@Override
	public double getPAOffsetEmission_B() {
		return getDouble("paOffsetEmissionB");
	}

	@Override
	public double getConvPipeDelay() {
		return getDouble("convPipeDelay");
	}

	@Override
	public double getConvOffsetEmission_A() {
		return getDouble("convOffsetEmissionA");
	}

	@Override
	public int getTFMTofCountMax() {
		// Zone A TOF grid limit, read from tfmTofCountMax.
		return getInt("tfmTofCountMax");
	}

	@Override
	public int getTFMTofFwCountMax() {
		// Per-channel firmware TOF table limit, read from tfmTofFwCountMax.
		return getInt("tfmTofFwCountMax");
	}
}

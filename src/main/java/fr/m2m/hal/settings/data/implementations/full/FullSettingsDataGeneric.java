/*
 * Holds generic full acquisition settings in public mutable fields: salvoes, trigger, coder, coder
 * simulation, transducer calibrations, amplitude reference and calibration-mode flag. The getters
 * return the fields themselves, including the live lists. The copy constructor reads every value
 * from any IFullSettingsDataGeneric.
 */
package fr.m2m.hal.settings.data.implementations.full;

import fr.m2m.hal.settings.data.interfaces.IAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.List;

public class FullSettingsDataGeneric implements IFullSettingsDataGeneric {

	/**
	 * Starts empty. The getter hands out this list itself, so a caller's changes to it show here.
	 */
	public List<ISalvoBase> salvoes = new ArrayList<>();
	public IAcquisitionTrigger trigger;
	public ICoder coder;
	public ICoderSimu coderSimu;
	public List<ITransducerCalibration> transducerCalibrations = new ArrayList<>();
	public double amplitudeRefValue;
	public boolean isCalibrationModeEnabled;

	/**
	 * Leaves trigger, coder and coderSimu null and both scalar values at their defaults until set.
	 */
	public FullSettingsDataGeneric() {
	}

	/**
	 * Copies the lists, so salvoes added to the copy leave the source unchanged; the salvoes
	 * themselves are shared.
	 */
	public FullSettingsDataGeneric(IFullSettingsDataGeneric data) {
		salvoes.addAll(data.getSalvoes());
		// The trigger, coder and coder-simulation objects are shared with the source, not copied.
		trigger = data.getTrigger();
		coder = data.getCoder();
		coderSimu = data.getCoderSimu();
		transducerCalibrations.addAll(data.getTransducerCalibrations());
		amplitudeRefValue = data.getAmplitudeRefValue();
		isCalibrationModeEnabled = data.isCalibrationModeEnabled();
	}

	@Override
	public List<ISalvoBase> getSalvoes() {
		return salvoes;
	}

	@Override
	public IAcquisitionTrigger getTrigger() {
		return trigger;
	}

	@Override
	public ICoder getCoder() {
		return coder;
	}

	@Override
	public ICoderSimu getCoderSimu() {
		return coderSimu;
	}

	@Override
	public List<ITransducerCalibration> getTransducerCalibrations() {
		return transducerCalibrations;
	}

	@Override
	public double getAmplitudeRefValue() {
		return amplitudeRefValue;
	}

	@Override
	public boolean isCalibrationModeEnabled() {
		return isCalibrationModeEnabled;
	}
}

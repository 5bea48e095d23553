package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.IAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;

import java.util.List;

/**
 * Settings as salvoes in acquisition order, with the trigger and coder setup. The coder and the
 * coder simulation may be null (not configured).
 */
public interface IFullSettingsDataGeneric extends IFullSettingsData {

	List<ISalvoBase> getSalvoes();

	IAcquisitionTrigger getTrigger();

	ICoder getCoder();

	ICoderSimu getCoderSimu();

	List<ITransducerCalibration> getTransducerCalibrations();

	/**
	 * Amplitude that gate thresholds are a percentage of.
	 */
	double getAmplitudeRefValue();

	boolean isCalibrationModeEnabled();
}

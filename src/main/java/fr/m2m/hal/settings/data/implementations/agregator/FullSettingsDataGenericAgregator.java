/*
 * Applies partial settings, one call at a time, to a copy of full generic settings.
 * setPartialSettings dispatches on the partial's type. copy turns the target salvo into an
 * editable Salvo or SalvoTFM, and apply writes each matching group of fields onto it. Only then is
 * the copy stored in this object's salvo list.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.tfm.settings.decimation.SalvoTFMEmissionDecimator;
import fr.m2m.hal.settings.data.implementations.ASalvo;
import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSalvo;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

import java.util.ArrayList;

/**
 * Full settings with partial settings applied on top, in the order given (a later partial wins).
 * A partial replaces the salvo it names by an edited copy, so the settings given to the
 * constructor, and their salvoes, stay untouched. A partial of several kinds (IPartialSettingsUT
 * is also a transducer-emission and a PRF partial) applies each. Gates apply to classic salvoes
 * only, stream flags to TFM salvoes only; a decimated TFM salvo has its source edited and is
 * decimated again.
 */
public class FullSettingsDataGenericAgregator extends FullSettingsDataGeneric {

	/**
	 * The superclass copies the salvo list, so the set calls below change only this object's list.
	 */
	public FullSettingsDataGenericAgregator(IFullSettingsDataGeneric data) {
		super(data);
	}

	public void setPartialSettings(IPartialSettingsGeneratorData data) {
		// The trigger test comes first. A partial that is both a trigger and a salvo partial only
		// replaces trigger and coder.
		if (data instanceof IPartialSettingsAcquisitionTrigger) {
			trigger = ((IPartialSettingsAcquisitionTrigger) data).getTrigger();
			coder = ((IPartialSettingsAcquisitionTrigger) data).getCoder();
		} else if (data instanceof IPartialSettingsSalvo) {
			int salvoIdx = ((IPartialSettingsSalvo) data).getSalvoIdx();
			ISalvoBase salvo = salvoes.get(salvoIdx);
			SalvoTFMEmissionDecimator decimator = salvo instanceof SalvoTFMEmissionDecimator
					? (SalvoTFMEmissionDecimator) salvo : null;
			// A decimated salvo is edited through its source, so the change reaches the
			// undecimated data. A decimator of factor 2, for example, is rebuilt below from the
			// edited source with factor 2 again.
			ASalvo copy = copy(decimator != null ? decimator.getSource() : salvo);
			apply(copy, data);
			// The copy is stored only after apply returns, so if apply throws, the list still
			// holds the old salvo.
			salvoes.set(salvoIdx, decimator != null
					? new SalvoTFMEmissionDecimator((SalvoTFM) copy, decimator.getFactor()) : copy);
		} else {
			throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
		}
	}

	private static ASalvo copy(ISalvoBase salvo) {
		// ISalvo is tested first, so a salvo implementing both interfaces is copied as a classic
		// Salvo.
		if (salvo instanceof ISalvo) {
			return new Salvo((ISalvo) salvo);
		} else if (salvo instanceof ISalvoTFM) {
			return new SalvoTFM((ISalvoTFM) salvo);
		}
		throw new HALSettingsGeneratorDataInvalidException("Partial settings on an unsupported salvo type");
	}

	private static void apply(ASalvo salvo, IPartialSettingsGeneratorData data) {
		// Each kind is tested on its own, without else, so one partial can set several groups. The
		// emission block runs before the UT block on the same copy.
		if (data instanceof IPartialSettingsGain) {
			IPartialSettingsGain gain = (IPartialSettingsGain) data;
			salvo.analogicGainOnElementaryChannel = gain.getAnalogicGainOnElementaryChannel();
			salvo.firstNumericGainOnSum = gain.getFirstNumericGainOnSum();
			salvo.secondNumericGainOnSum = gain.getSecondNumericGainOnSum();
			// The partial's own gains list is stored, not a copy of it.
			salvo.beamBalancingGains = gain.getBeamBalancingGain();
		}
		// A gates partial on a TFM salvo changes nothing. The gates go into a new list, so later
		// changes to the partial's list do not reach the salvo.
		if (data instanceof IPartialSettingsGates && salvo instanceof Salvo) {
			((Salvo) salvo).gates = new ArrayList<>(((IPartialSettingsGates) data).getGates());
		}
		if (data instanceof IPartialSettingsPRF) {
			salvo.prf = ((IPartialSettingsPRF) data).getPRF();
		}
		if (data instanceof IPartialSettingsSampling) {
			salvo.samplingDelay = ((IPartialSettingsSampling) data).getSamplingDelay();
		}
		if (data instanceof IPartialSettingsTransducerEmission) {
			// Builds a new emission transducer from the current one and then edits it, so the
			// transducer shared with the source keeps its pulse settings.
			TransducerEmission emission = new TransducerEmission(salvo.transducerEmission);
			emission.pulseWidth = ((IPartialSettingsTransducerEmission) data).getPulseWidth();
			emission.pulseTension = ((IPartialSettingsTransducerEmission) data).getPulseTension();
			salvo.transducerEmission = emission;
		}
		if (data instanceof IPartialSettingsUT) {
			IPartialSettingsUT ut = (IPartialSettingsUT) data;
			// The partial's FIR object replaces the salvo's. Reception is copied and only its
			// averaging mode changes, so channel map, sampling frequency and TOFD flag are kept.
			salvo.fir = ut.getFIR();
			TransducerReception reception = new TransducerReception(salvo.transducerReception);
			reception.averageMode = ut.getAverageMode();
			salvo.transducerReception = reception;
		}
		if (data instanceof IPartialSettingsDataStreamEnabled && salvo instanceof SalvoTFM) {
			IPartialSettingsDataStreamEnabled stream = (IPartialSettingsDataStreamEnabled) data;
			((SalvoTFM) salvo).isFMCEnabled = stream.isFMCEnabled();
			((SalvoTFM) salvo).isPixelDataEnabled = stream.isPixelDataEnabled();
		}
	}
}

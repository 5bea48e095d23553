/*
 * Holds, in public mutable fields, the settings shared by classic and TFM salvoes: transducers,
 * PRF, sampling window, FIR and IIR filtering, gains and the isAnaFirst flag. The getters return
 * the fields themselves, so a caller holding the object can edit a copy's fields directly. The
 * copy constructor takes its values from any ISalvoBase.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.IFIR;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields shared by the classic and the TFM salvo. The FIR is off unless set.
 */
public abstract class ASalvo implements ISalvoBase {

	public ITransducerEmission transducerEmission;
	public ITransducerReception transducerReception;
	public double prf;
	public double samplingDelay;
	public double samplingDelayOffset;
	public double samplingDepth;
	/**
	 * Each new salvo gets its own FIR, with mode FIR_OFF and both frequencies at 0.
	 */
	public IFIR fir = new FIR();
	public boolean isIirFilterEnabled;
	public double analogicGainOnElementaryChannel;
	public double firstNumericGainOnSum;
	public double secondNumericGainOnSum;
	/**
	 * Starts empty rather than null, so a salvo built without arguments still returns a usable
	 * list.
	 */
	public List<Double> beamBalancingGains = new ArrayList<>();
	public boolean isAnaFirst;

	/**
	 * Leaves both transducers null and every number at 0 until the fields are set.
	 */
	protected ASalvo() {
	}

	/**
	 * Copies the fields; transducers, FIR and timeslots are shared with the source.
	 */
	protected ASalvo(ISalvoBase s) {
		transducerEmission = s.getTransducerEmission();
		transducerReception = s.getTransducerReception();
		prf = s.getPRF();
		samplingDelay = s.getSamplingDelay();
		samplingDelayOffset = s.getSamplingDelayOffset();
		samplingDepth = s.getSamplingDepth();
		// The source's FIR object itself is taken. To keep the source's filter unchanged, replace
		// this field rather than edit the FIR's fields.
		fir = s.getFIR();
		isIirFilterEnabled = s.isIirFilterEnabled();
		analogicGainOnElementaryChannel = s.getAnalogicGainOnElementaryChannel();
		firstNumericGainOnSum = s.getFirstNumericGainOnSum();
		secondNumericGainOnSum = s.getSecondNumericGainOnSum();
		// The gains list is the source's own list, so adding to or editing it on one salvo changes
		// the other.
		beamBalancingGains = s.getBeamBalancingGains();
		isAnaFirst = s.isAnaFirst();
	}

	@Override
	public ITransducerEmission getTransducerEmission() {
		return transducerEmission;
	}

	@Override
	public ITransducerReception getTransducerReception() {
		return transducerReception;
	}

	@Override
	public double getPRF() {
		return prf;
	}

	@Override
	public double getSamplingDelay() {
		return samplingDelay;
	}

	@Override
	public double getSamplingDelayOffset() {
		return samplingDelayOffset;
	}

	@Override
	public double getSamplingDepth() {
		return samplingDepth;
	}

	@Override
	public IFIR getFIR() {
		return fir;
	}

	@Override
	public boolean isIirFilterEnabled() {
		return isIirFilterEnabled;
	}

	@Override
	public double getAnalogicGainOnElementaryChannel() {
		return analogicGainOnElementaryChannel;
	}

	@Override
	public double getFirstNumericGainOnSum() {
		return firstNumericGainOnSum;
	}

	@Override
	public double getSecondNumericGainOnSum() {
		return secondNumericGainOnSum;
	}

	@Override
	public List<Double> getBeamBalancingGains() {
		return beamBalancingGains;
	}

	@Override
	public boolean isAnaFirst() {
		return isAnaFirst;
	}
}

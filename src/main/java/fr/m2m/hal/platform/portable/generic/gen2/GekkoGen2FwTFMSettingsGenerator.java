package fr.m2m.hal.platform.portable.generic.gen2;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.IGenericFwTFMSettingsBufferWriter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * TFM settings generator of the Gen2 unit: one phased-array and one conventional high-voltage
 * supply, and no ultrasound multiplexer.
 */
public class GekkoGen2FwTFMSettingsGenerator
		extends GekkoGenericFwTFMSettingsGenerator<IGenericFwTFMSettingsBufferWriter, IPlatformProperties> {

	public GekkoGen2FwTFMSettingsGenerator(IPlatformProperties platformProperties, IGekkoFwTFMProperties fwProperties,
			ISettingsAjuster settingsAjuster, IPlatformTools tools, IFwTFMTools fwTools, IDataProvider dataProvider,
			IAcquisitionInformationGenerator acquisitionInformationGenerator,
			IGenericFwTFMSettingsBufferWriter settingsBufferWriter, ICalibrationManager calibrationManager,
			IFIRComputer firComputer) {
		super(platformProperties, fwProperties, settingsAjuster, tools, fwTools, dataProvider,
				acquisitionInformationGenerator, settingsBufferWriter, calibrationManager, firComputer);
	}

	/**
	 * Also runs the checks that configure applies before writing, on the settings it would use:
	 * the FMC constraints on the emission-decimated settings and the signal-gate mapping of each
	 * classic salvo. Nothing is written.
	 */
	@Override
	public void checkFullSettingConfiguration(IFullSettingsData data) {
		super.checkFullSettingConfiguration(data);
		final IFullSettingsDataGeneric settings = createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) data);
		checkFMCConstraints(settings);
		for (ISalvoBase salvo : settings.getSalvoes()) {
			if (salvo instanceof ISalvo) {
				computeAcqGateIdMapping(tools, salvo.getTransducerReception(), ((ISalvo) salvo).getGates(),
						getMaxGateResolutions());
			}
		}
	}

	/**
	 * Each supply serves every salvo of its kind, so those salvoes must share one pulse voltage. The
	 * value written is the linearized one, for PA channel 0 and for the conventional salvoes' first
	 * emission channel.
	 */
	@Override
	protected void initializePulseVoltage(IFullSettingsDataGeneric settings, ISettingsAjuster settingsAjuster) {
		Double voltagePA = null;
		Double voltageConv = null;
		int channelConv = 0;
		for (ISalvoBase salvo : settings.getSalvoes()) {
			final ITransducerEmission emission = salvo.getTransducerEmission();
			if (emission.isPhasedArray()) {
				voltagePA = checkSame("hv_pulse_voltage_pa", voltagePA, emission.getPulseTension());
			} else {
				voltageConv = checkSame("hv_pulse_voltage_conv", voltageConv, emission.getPulseTension());
				channelConv = emission.getChannelMapping(emission.getActiveChannels().iterator().next());
			}
		}
		if (voltagePA != null) {
			getSetter().set_staticParam_hv_pulse_voltage_pa(
					(int) Math.round(settingsAjuster.linearizePaHT(0, voltagePA)));
		}
		if (voltageConv != null) {
			getSetter().set_staticParam_hv_pulse_voltage_conv(0,
					(int) Math.round(settingsAjuster.linearizeConvHT(channelConv, voltageConv)));
		}
	}

	private static Double checkSame(String name, Double previous, double voltage) {
		if (previous != null && previous != voltage) {
			throw new HALInvalidValueException(name, "All salvoes of one kind must have the same pulse voltage");
		}
		return voltage;
	}

	/**
	 * Without a multiplexer no channel combination is forbidden, so there is nothing to reset.
	 */
	@Override
	protected void resetMuxConstraint(int timeslotCount) {
	}
}

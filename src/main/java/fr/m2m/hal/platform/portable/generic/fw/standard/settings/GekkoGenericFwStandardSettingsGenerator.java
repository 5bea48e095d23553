package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSumMuxSetter.Voie_remontee;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.util.List;
import java.util.Map;

/**
 * Settings steps of the standard (classic salvo) firmware that the other firmwares reuse.
 */
public final class GekkoGenericFwStandardSettingsGenerator {
    private GekkoGenericFwStandardSettingsGenerator() {
    }

    /**
     * The stream saturates when a whole frame no longer fits, so the firmware is given the frame
     * size the settings produce.
     */
    public static void initializeSaturation(IChunkGateGeneralSetter setter,
                                            IAcquisitionInformationGenerator generator, IFullSettingsDataGeneric settings) {
        setter.set_staticParam_saturation_frame_size(generator.getAcquisitionInformation(settings).getFrameFwSize());
    }

    public static void initializeTransducerCalibration(IChunkCalibrationPASetter setterPA,
                                                       IChunkCalibrationConvSetter setterConv, List<ITransducerCalibration> calibrations) {
        for (ITransducerCalibration calibration : calibrations) {
            if (calibration.isPhasedArray()) {
                setterPA.set_staticParam_gain_calibration_pa(calibration.getChannel(), calibration.getGain());
            } else {
                setterConv.set_staticParam_gain_calibration_conv(calibration.getChannel(), calibration.getGain());
            }
        }
    }

    /**
     * Delay = firmware pipe delay + offset A / central frequency + offset B x largest emission
     * delay of the timeslot.
     */
    public static double getPAPipeDelay(double pulseWidth, IGekkoGenericFwGenericProperties fwProperties,
                                        ITimeslot timeslot) {
        final double centralFrequency = SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);
        return fwProperties.getPAPipeDelay() + fwProperties.getPAOffsetEmission_A() / centralFrequency
                + fwProperties.getPAOffsetEmission_B() * SettingsGeneratorDataTools.getDelayEmissionMax(timeslot);
    }

    /**
     * Delay = firmware pipe delay + offset A / central frequency.
     */
    public static double getConvPipeDelay(double pulseWidth, IGekkoGenericFwGenericProperties fwProperties) {
        return fwProperties.getConvPipeDelay()
                + fwProperties.getConvOffsetEmission_A() / SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);
    }

    /**
     * The sum path of the unit's conventional channel that the reception's first active channel
     * maps to (channel 0 to 3).
     */
    public static Voie_remontee getConvChannel(ITransducerReception transducerReception) {
        final int channel = transducerReception.getChannelMapping(transducerReception.getActiveChannels().iterator().next());
        return Voie_remontee.values()[channel + 1];
    }

    /**
     * Writes the timeslot's TCG points, in time order; no point disables the TCG.
     */
    public static void initializeTCG(IChunkDigitizationPASetter setter, ISalvo salvo, ITimeslot timeslot,
                                     int timeslotIdx) {
        final double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
        int pointIdx = 0;
        for (Map.Entry<Double, Double> point : timeslot.getTCGPoints().entrySet()) {
            setter.set_dynamicParam_tcg_point(timeslotIdx, pointIdx++, point.getKey(), point.getValue(),
                    samplingFrequency);
        }
        setter.set_dynamicParam_tcg_point_qty(timeslotIdx, pointIdx);
    }
}

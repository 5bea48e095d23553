/*
 * Static steps that write settings through chunk setters: the PRF of one salvo's timeslots, the
 * trigger, each coder and the coder simulation. Each method writes only through the setter it is
 * given and keeps no state.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;
import fr.m2m.hal.settings.data.interfaces.IAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;

/**
 * Settings steps shared by the firmware kinds. A null trigger or coder leaves the defaults.
 */
public final class GenericFwGenericSettingsGeneratorHelper {
    private GenericFwGenericSettingsGeneratorHelper() {
    }

    /**
     * Writes the new PRF on every timeslot of the salvo, over its global timeslot range.
     */
    public static void configurePartialPRF(IChunkDigitizationPASetter setter, IFullSettingsDataGeneric settings,
                                           IPartialSettingsPRF data) {
        // Timeslots are numbered globally, salvo after salvo, so this salvo's first index is the
        // sum of the earlier salvoes' counts; salvoes of 4 and 3 timeslots put salvo 2 at index 7.
        int first = 0;
        for (int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); salvoIdx++) {
            first += settings.getSalvoes().get(salvoIdx).getTimeslotCount();
        }
        // The writes cover indexes first through first + count - 1, and no other timeslot changes.
        final int count = settings.getSalvoes().get(data.getSalvoIdx()).getTimeslotCount();
        for (int timeslotIdx = first; timeslotIdx < first + count; timeslotIdx++) {
            setter.set_dynamicParam_sq_prf_value(timeslotIdx, data.getPRF());
        }
    }

    public static void initializeTrigger(IChunkTriggerSetter setter, IAcquisitionTrigger trigger) {
        if (trigger != null) {
            // The flag is true only for the coder source; frequency, coder index and step are
            // written whatever the source.
            setter.set_staticParam_trigger(trigger.getSource() == IAcquisitionTrigger.ETriggerSource.CODER,
                    trigger.getFrequency(), trigger.getCoderIdx(), trigger.getCoderStep());
        }
    }

    public static void initializeCoder(IChunkCoderSetter setter, ICoder coder) {
        if (coder != null) {
            for (int coderIdx = 0; coderIdx < coder.getCoderCount(); coderIdx++) {
                // The coder type is written as its enum ordinal, so reordering the enum's
                // constants changes the values written.
                setter.set_staticParam_coder(coderIdx, coder.getType(coderIdx).ordinal(), coder.getResolution(coderIdx));
            }
        }
    }

    public static void initializeCoderSimu(IChunkCoderSetter setter, ICoderSimu coderSimu) {
        // coderSimu must be non-null, because it is read with no check, unlike trigger and coder.
        setter.set_staticParam_coder_simu(coderSimu.getCoderIdx(), coderSimu.getFrequency());
    }
}

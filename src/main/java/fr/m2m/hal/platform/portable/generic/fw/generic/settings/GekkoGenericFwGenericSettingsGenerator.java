/*
 * Turns a full settings description of salvoes, timeslots, gates, gains, filters and pulsers into
 * per-timeslot hardware parameters, written through the setter held by the superclass. configure()
 * is the entry point: it rebuilds the settings aggregator, writes the frame-wide parameters, then
 * hands each salvo to the subclass's configureSalvoes, which is expected to chain
 * configureGenericSalvo with a TimeslotCursor carrying the running timeslot offsets. The
 * configurePartial overloads later merge a partial update into the aggregator and rewrite only the
 * affected timeslot range, which they locate by summing the timeslot counts of earlier salvoes.
 * Gate slots are chosen by two static mappings, a peak-gate index map and a signal-acquisition
 * slot map, computed once per salvo and reused for every timeslot.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.MapKey2;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.FIRCoeff;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter.TypeDetection;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter.TypeSeuil;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSumMuxSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.IChunkTFMSetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.ESignalType;
import fr.m2m.hal.settings.data.interfaces.IFIR;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the platform-specific pieces: pulse voltage, gate resolutions, the header-only
 * settings used when no salvo is given, mux constraint reset, salvo iteration and data-stream
 * updates. configure must run before any partial update or getCurrentSettings call, because those
 * read the aggregator it creates.
 */
public abstract class GekkoGenericFwGenericSettingsGenerator<S extends IGekkoGenericFwGenericSettingsBufferWriter, FwProperties extends IGekkoGenericFwGenericProperties, PlatformProperties extends IPlatformProperties>
        extends AGenericFwGenericSettingsGenerator<S, FwProperties, PlatformProperties> {
    /**
     * Created on every configure call from the settings just applied; partial updates merge into
     * it, so it always holds the latest combined state that the timeslot-range helpers read.
     */
    private FullSettingsDataGenericAgregator agregator;
    /**
     * Used for the pulse voltage, the PA and conventional linearization set-up, and linearizing
     * the conventional analog gain before it is written.
     */
    protected final ISettingsAjuster settingsAjuster;
    private final ICalibrationManager calibrationManager;
    /**
     * Reused by every initializeGain call and overwritten at its start, so it only reflects the
     * salvo being processed; splitAnaFirst and splitDigitFirst write their results into it.
     */
    private final SettingsGain settingsGainCache = new SettingsGain();
    /**
     * Turns a salvo's reception settings and FIR description into coefficients; a null result
     * means the FIR stage is switched off for that salvo.
     */
    private final IFIRComputer firComputer;
    /**
     * Used as the condition key for LogSettings, so the out-of-range warning is printed once and
     * then reset when the gain is back in range.
     */
    private static final String ERR_GAIN_ANA_OUT_OF_RANGE = "[HALPP]: Gain ana out of range";

    /**
     * Running position while salvoes are configured in order; configureGenericSalvo copies it and
     * returns an advanced copy, so the caller passes each returned cursor to the next salvo.
     */
    protected static class TimeslotCursor {
        public int offsetTimeslot;
        public int offsetTimeslotInFrame;
        /**
         * Zero until the first phased-array salvo sets it; after that every later PA salvo must
         * use the same frequency or configureGenericSalvo throws.
         */
        public double samplingFrequencyPA;
        public int offsetTofE;
        public int offsetTofR;
        public int salvoLastTimeslot;

        public TimeslotCursor() {
        }

        /**
         * Copy constructor, so configureGenericSalvo can advance its own cursor without changing
         * the one it was given.
         */
        public TimeslotCursor(final TimeslotCursor cursor) {
            this(cursor.offsetTimeslot, cursor.offsetTimeslotInFrame, cursor.samplingFrequencyPA, cursor.offsetTofE,
                    cursor.offsetTofR, cursor.salvoLastTimeslot);
        }

        public TimeslotCursor(final int offsetTimeslot, final int offsetTimeslotInFrame,
                              final double samplingFrequencyPA, final int offsetTofE, final int offsetTofR, final int salvoLastTimeslot) {
            this.offsetTimeslot = offsetTimeslot;
            this.offsetTimeslotInFrame = offsetTimeslotInFrame;
            this.samplingFrequencyPA = samplingFrequencyPA;
            this.offsetTofE = offsetTofE;
            this.offsetTofR = offsetTofR;
            this.salvoLastTimeslot = salvoLastTimeslot;
        }
    }

    /**
     * Returns the aggregator, which is null until configure has run.
     */
    @Override
    public IFullSettingsDataGeneric getCurrentSettings() {
        return agregator;
    }

    protected IFIRComputer getFIRComputer() {
        return firComputer;
    }

    protected GekkoGenericFwGenericSettingsGenerator(IAcquisitionInformationGenerator acquisitionInformationGenerator,
                                                     S setter, FwProperties properties, PlatformProperties platformProperties, ISettingsAjuster settingsAjuster,
                                                     IPlatformTools tools, IDataProvider dataProvider, ICalibrationManager calibrationManager,
                                                     IFIRComputer firComputer) {
        super(acquisitionInformationGenerator, setter, properties, platformProperties, tools, dataProvider);
        this.settingsAjuster = settingsAjuster;
        this.calibrationManager = calibrationManager;
        this.firComputer = firComputer;
    }

    protected ICalibrationManager getCalibrationManager() {
        return calibrationManager;
    }

    /**
     * Handles an ultrasound update for one salvo: pulse voltage and width for all salvoes first,
     * then the PRF, then FIR, averaging and IIR for the salvo named in the data.
     */
    protected final void configurePartial(IPartialSettingsUT data) {
        configurePartial((IPartialSettingsTransducerEmission) data);

        GenericFwGenericSettingsGeneratorHelper.configurePartialPRF((IChunkDigitizationPASetter) getSetter(),
                getCurrentSettings(), data);

        configureFirAverageAndIIR(getCurrentSettings(), getPlatormProperties(), getFIRComputer(), data);
    }

    /**
     * Rewrites pulse voltage and pulse width for every salvo from the aggregator, not only the
     * salvo named in the data.
     */
    protected final void configurePartial(IPartialSettingsTransducerEmission data) {
        initializePulseVoltage(getCurrentSettings(), settingsAjuster);
        initializePulseWidth(getCurrentSettings());
    }

    /**
     * Called both from configure and from partial emission updates, always with the current
     * settings and the ajuster field.
     */
    protected abstract void initializePulseVoltage(IFullSettingsDataGeneric settings, ISettingsAjuster settingsAjuster);

    /**
     * Walks all salvoes in order, keeping a running global timeslot index; for example with salvo
     * counts 4 and 3, the second salvo writes timeslots 4 to 6. The same pulse width goes to every
     * timeslot of a salvo.
     */
    private void initializePulseWidth(IFullSettingsDataGeneric settings) {
        int iCh;
        int iTimeslot;
        int timeslotIndice = 0;
        // A phased-array pulser writes one width per timeslot; a conventional one writes it only
        // for its first active channel after channel mapping.
        for (final ISalvoBase salvo : settings.getSalvoes()) {
            final ITransducerEmission pulser = salvo.getTransducerEmission();
            if (pulser.isPhasedArray()) {
                for (iTimeslot = 0; iTimeslot < salvo.getTimeslotCount(); iTimeslot++) {
                    set_dynamicParam_pg_pulse_width_pa(iTimeslot + timeslotIndice, pulser.getPulseWidth());
                }
            } else {
                for (iTimeslot = 0; iTimeslot < salvo.getTimeslotCount(); iTimeslot++) {
                    // Takes the first element of the active channel set and maps it to the
                    // hardware channel; the lookup is repeated on each pass and gives the same
                    // channel each time.
                    iCh = pulser.getActiveChannels().iterator().next();
                    iCh = pulser.getChannelMapping(iCh);
                    getSetter().set_dynamicParam_pg_pulse_width_conv(iTimeslot + timeslotIndice, iCh,
                            pulser.getPulseWidth());
                }
            }
            // Advances by the salvo's timeslot count so the next salvo starts right after this
            // one.
            timeslotIndice += salvo.getTimeslotCount();
        }
    }

    /**
     * Overridable hook around the setter call, used both here and in configureGenericSalvo for PA
     * pulse widths.
     */
    protected void set_dynamicParam_pg_pulse_width_pa(int numtimeslot, double pulsewidth_ns) {
        getSetter().set_dynamicParam_pg_pulse_width_pa(numtimeslot, pulsewidth_ns);
    }

    /**
     * Retourne le maximum des resolutions des gates en fonction de la
     * resolution des soudes internes du hardware
     */
    protected abstract int[] getMaxGateResolutions();

    /**
     * Used by configure only when the salvo list is empty; the returned settings replace the input
     * for all later steps.
     */
    protected abstract IFullSettingsDataGeneric createSettingsHeaderOnly(IFullSettingsDataGeneric settings);

    /**
     * Called in configure with the total timeslot count after the static parameters are written
     * and before salvoes are configured.
     */
    protected abstract void resetMuxConstraint(int timeslotCount);

    /**
     * When false, one IIR flag applies to the whole frame and configure requires all salvoes to
     * agree; when true, the flag is written per timeslot in configureFirAverageAndIIR.
     */
    protected boolean isIIRSettingsDynamic() {
        return false;
    }

    protected boolean isFIRFreqMinEnableIIR() {
        return false;
    }

    /**
     * Only reached when both isIIRSettingsDynamic and isFIRFreqMinEnableIIR return true, thanks to
     * the short-circuit test in configureFirAverageAndIIR; a subclass enabling that feature must
     * override this too.
     */
    protected double getFIRFreqMinEnableIIR() {
        throw new HALInternalException("FIRFreqMinEnableIIR not available");
    }

    /**
     * Full reconfiguration. The order matters: the settings are fixed up, the superclass and the
     * aggregator are set, frame-wide parameters are written, and configureSalvoes runs last so
     * per-timeslot writes follow the static ones.
     */
    @Override
    public void configure(final IFullSettingsData settings) {
        IFullSettingsDataGeneric settingsGeneric = (IFullSettingsDataGeneric) settings;

        // An empty salvo list is swapped for header-only settings, and every later step, the
        // aggregator included, uses the replacement.
        if (settingsGeneric.getSalvoes().isEmpty()) {
            settingsGeneric = createSettingsHeaderOnly(settingsGeneric);
        }

        // Runs before the aggregator is replaced, so the superclass sees the final settings object
        // first.
        super.configure(settingsGeneric);
        // Replaces any earlier aggregator, discarding partial updates merged since the previous
        // configure.
        agregator = new FullSettingsDataGenericAgregator(settingsGeneric);
        int nbTimeslotTotal = getTotalTimeslotCount(settingsGeneric);
        final S setter = getSetter();
        GekkoGenericFwStandardSettingsGenerator.initializeSaturation(setter,
                getAcquisitionInformationGenerator(), settingsGeneric);
        setter.set_staticParam_sq_time_slot_number(nbTimeslotTotal);
        // Static IIR mode: every salvo's IIR flag must match the first one, and a single value is
        // written at index 0.
        if (!isIIRSettingsDynamic()) {
            // With no salvo the flag defaults to true; for example flags true, true, false make
            // the loop throw at the third salvo.
            final boolean enableIIR = settingsGeneric.getSalvoes().size() > 0 ? settingsGeneric.getSalvoes().get(0)
                    .isIirFilterEnabled() : true;
            for (int i = 0; i < settingsGeneric.getSalvoes().size(); i++) {
                if (enableIIR != settingsGeneric.getSalvoes().get(i).isIirFilterEnabled()) {
                    throw new HALInvalidValueException("IIR Enabled must be uniq for all salvoes !");
                }
            }

            // Index 0 is used because in static mode the flag covers the whole frame.
            setter.set_staticOrDynamicParam_iir_e(0, enableIIR);
        }
        GenericFwGenericSettingsGeneratorHelper.initializeTrigger(setter, settingsGeneric.getTrigger());

        if (settingsGeneric.getCoder() != null) {
            GenericFwGenericSettingsGeneratorHelper.initializeCoder(setter, settingsGeneric.getCoder());
        }
        if (settingsGeneric.getCoderSimu() != null) {
            GenericFwGenericSettingsGeneratorHelper.initializeCoderSimu(setter, settingsGeneric.getCoderSimu());
        }

        // PA and conventional linearization are configured before pulse voltage and salvoes, so
        // later writes go through the adjusted hardware state.
        settingsAjuster.configureLinearizationPASettings(setter);
        settingsAjuster.configureLinearizationConvSettings(setter);
        // Pulse voltage is written here for every salvo; pulse width is not, it comes from
        // configureGenericSalvo per timeslot.
        initializePulseVoltage(settingsGeneric, settingsAjuster);

        GekkoGenericFwStandardSettingsGenerator.initializeTransducerCalibration(setter, setter,
                settingsGeneric.getTransducerCalibrations());
        setter.set_staticParam_rafales_actives_qty(settingsGeneric.getSalvoes().size());
        // Total timeslot count over all salvoes, the same value written as the sequencer timeslot
        // number above.
        resetMuxConstraint(nbTimeslotTotal);

        // Last step; the subclass walks the salvoes and writes their per-timeslot parameters.
        configureSalvoes(settingsGeneric);
    }

    /**
     * Sums the timeslot counts of all salvoes; the cast means the settings must be the generic
     * kind.
     */
    @Override
    protected int getTotalTimeslotCount(IFullSettingsData settings) {
        return SettingsGeneratorDataTools.totalTimeslotCount((IFullSettingsDataGeneric) settings);
    }

    protected abstract void configureSalvoes(IFullSettingsDataGeneric settings);

    /**
     * Writes every parameter of one salvo for its timeslot range and returns a cursor advanced by
     * the salvo's timeslot count. usedForTfdd is only used when the setter also supports the TFM
     * chunk, to set the TOFD mode flag.
     */
    protected final TimeslotCursor configureGenericSalvo(final ISalvo salvo, final int salvoIdx,
                                                         final TimeslotCursor cursor, final boolean usedForTfdd) {
        // Works on a copy; the caller's cursor is left as it was, and the return value is the one
        // to pass to the next salvo.
        final TimeslotCursor cursorLocal = new TimeslotCursor(cursor);
        int iTimeslotSalvo;
        final int nbTimeslots = salvo.getTimeslotCount();
        final int timeslotFirst = cursorLocal.offsetTimeslot;
        // Inclusive range; with offsetTimeslot 5 and 3 timeslots the salvo owns timeslots 5 to 7.
        final int timeslotLast = cursorLocal.offsetTimeslot + nbTimeslots - 1;
        final double pulse_width_ns = salvo.getTransducerEmission().getPulseWidth();

        // Configuration freq echantillonnage
        final double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();

        // FIR moyenne et correction FDA
        configureFirAverageAndIIR(salvo, salvoIdx, timeslotFirst, timeslotLast);

        // Configuration des sondes PA (sum et PG)
        if (salvo.getTransducerReception().isPhasedArray()) {

            // Double.compare gives exact equality, so 10.0 and 10.0000001 are rejected; a zero
            // cursor value means no PA salvo has been seen yet.
            if (cursorLocal.samplingFrequencyPA > 0.0
                    && Double.compare(cursorLocal.samplingFrequencyPA, samplingFrequency) != 0) {
                throw new HALInvalidValueException("gl_sampling_pa",
                        "All PA salvoes must have the same sampling frequency");
            }
            cursorLocal.samplingFrequencyPA = samplingFrequency;
            getSetter().set_staticParam_gl_sampling_pa(samplingFrequency);
        }
        // Configuration des sondes Conv (sum et PG)
        else {
            // A conventional probe sets its sampling frequency on the hardware channel mapped from
            // the first active reception channel.
            int tempCh = salvo.getTransducerReception().getActiveChannels().iterator().next();
            tempCh = salvo.getTransducerReception().getChannelMapping(tempCh);
            getSetter().set_staticParam_gl_sampling_cv(tempCh, samplingFrequency);
        }
        initializeGain(salvo, timeslotFirst, timeslotLast);

        // Read once for the whole salvo. The next write stores the last frame index of the salvo
        // under a 1-based salvo number: salvo 0 with offsetTimeslotInFrame 5 and 3 timeslots
        // writes 7 under number 1.
        final ESignalType signalType = salvo.getSignalType();

        // indice max des timeslots pour la rafale
        getSetter().set_staticParam_indice_time_slot_max_rafale(salvoIdx + 1, cursorLocal.offsetTimeslotInFrame
                + salvo.getTimeslotCount() - 1);

        // Both gate mappings depend only on the salvo's gate list, so they are computed once here
        // and shared by every timeslot in the loop.
        Map<Integer, Integer> peakGateIdMap = computePeakGateIdMapping(salvo.getGates());
        Map<MapKey2<Integer, Integer>, Integer> acqGateIdMap = computeAcqGateIdMapping(tools,
                salvo.getTransducerReception(), salvo.getGates(), getMaxGateResolutions());
        // Iteration sur les timeslots internes a la rafale
        for (final int iTimeslot : MathUtil.count(nbTimeslots)) {

            // The loop index is both the position inside the salvo and, added to timeslotFirst,
            // the global index used by every setter call.
            iTimeslotSalvo = iTimeslot;
            final ITimeslot timeslot = salvo.getTimeslot(iTimeslotSalvo);

            // indice réel du slot (global a la frame !)
            int offsetTimeslotReal = timeslotFirst + iTimeslot;

            // Configuration du slot courant
            // Definition du type de slot
            if (getSetter() instanceof IChunkTFMSetter) {
                ((IChunkTFMSetter) getSetter()).set_dynamicParam_ftp_mode(offsetTimeslotReal, false);
                ((IChunkTFMSetter) getSetter()).set_dynamicParam_ftp_tofd_mode(offsetTimeslotReal, usedForTfdd);
            }

            // Digitization depth in samples, derived from the sampling frequency and the salvo's
            // sampling depth; the same for every timeslot of the salvo.
            final int digitDepth = tools.computeDigitSampleCount(samplingFrequency, salvo.getSamplingDepth());

            getSetter().set_dynamicParam_sq_digit_depth(offsetTimeslotReal, digitDepth);

            // The PRF is written per timeslot even though it is a salvo value, so every timeslot
            // of the salvo carries it.
            getSetter().set_dynamicParam_sq_prf_value(offsetTimeslotReal, salvo.getPRF());


            // Configuration des parametres du timeslot
            // Configuration sonde phased array some et emission
            if (salvo.getTransducerEmission().isPhasedArray()) {
                // The PA branch routes the PA sum to the output, sets the pipe delay from the
                // pulse width, fw properties and timeslot, and enables the mapped emission and
                // reception channels of this timeslot.
                getSetter().set_dynamicParam_sum_mux_pc(offsetTimeslotReal,
                        IChunkSumMuxSetter.Voie_remontee.PA);
                getSetter().set_dynamicParam_pa_pipe_delay(
                        offsetTimeslotReal,
                        GekkoGenericFwStandardSettingsGenerator.getPAPipeDelay(pulse_width_ns,
                                (IGekkoGenericFwGenericProperties) getFwProperties(), timeslot), samplingFrequency);
                set_dynamicParam_pg_pulse_width_pa(offsetTimeslotReal, pulse_width_ns);

                // Channel numbers from the timeslot are logical; each is passed through the
                // emission transducer's mapping before being enabled on the hardware.
                Set<Integer> set = timeslot.getEmissionActiveChannels();
                for (int temp_ch_2 : set) {
                    temp_ch_2 = salvo.getTransducerEmission().getChannelMapping(temp_ch_2);
                    getSetter().set_dynamicParam_pg_activ_ch(offsetTimeslotReal, temp_ch_2, true);
                }

                // Config sonde reception
                set = timeslot.getReceptionActiveChannels();
                // Reception channels are mapped through the reception transducer, which may differ
                // from the emission one.
                for (int temp_ch_2 : set) {
                    temp_ch_2 = salvo.getTransducerReception().getChannelMapping(temp_ch_2);
                    getSetter().set_dynamicParam_sum_active_ch(offsetTimeslotReal, temp_ch_2, true);
                }
            }

            // ouverture de la somme (nombre de voies actives en reception)
            getSetter().set_dynamicParam_sum_aperture(offsetTimeslotReal, timeslot.getReceptionActiveChannels().size());

            // Delai de numerisation
            getSetter().set_dynamicParam_sq_digit_delay(offsetTimeslotReal,
                    salvo.getSamplingDelay() + salvo.getSamplingDelayOffset(), samplingFrequency);

            // Initialisation du TCG
            GekkoGenericFwStandardSettingsGenerator.initializeTCG(getSetter(), salvo, timeslot, offsetTimeslotReal);

            // configuration de l'enveloppe si besoin
            getSetter().set_sum_em(offsetTimeslotReal, signalType == ESignalType.ENVELOPE);

            // Delai emission et reception
            if (salvo.getTransducerEmission().isPhasedArray()) {
                // Delays are looked up with the logical channel and written at the mapped channel;
                // reception delays are written here and read back later by
                // initializeReceptionStartFocus.
                Set<Integer> set = timeslot.getEmissionActiveChannels();
                for (int temp_ch : set) {
                    int temp_ch_2 = salvo.getTransducerEmission().getChannelMapping(temp_ch);
                    getSetter().set_dynamicParam_loisRetardEmission_pa(offsetTimeslotReal, temp_ch_2,
                            timeslot.getEmissionDelay(temp_ch));
                }
                set = timeslot.getReceptionActiveChannels();
                for (int temp_ch : set) {
                    int temp_ch_2 = salvo.getTransducerReception().getChannelMapping(temp_ch);
                    getSetter().set_dynamicParam_st_reception_delay_ch(offsetTimeslotReal, temp_ch_2,
                            timeslot.getReceptionDelay(temp_ch), samplingFrequency);
                }
            } else {
                // Conventional branch: the sum mux gets the conventional channel, and each active
                // emission channel gets pulse width, activation and emission delay at its mapped
                // index.
                getSetter().set_dynamicParam_sum_mux_pc(
                        offsetTimeslotReal,
                        GekkoGenericFwStandardSettingsGenerator.getConvChannel(salvo.getTransducerReception()));
                getSetter().set_dynamicParam_conv_pipe_delay(
                        offsetTimeslotReal,
                        GekkoGenericFwStandardSettingsGenerator.getConvPipeDelay(pulse_width_ns,
                                (IGekkoGenericFwGenericProperties) getFwProperties()), samplingFrequency);
                // Every emission channel of the timeslot gets the same salvo pulse width.
                for (final Integer theCh : timeslot.getEmissionActiveChannels()) {
                    final int ch = salvo.getTransducerEmission().getChannelMapping(theCh);
                    getSetter().set_dynamicParam_pg_pulse_width_conv(offsetTimeslotReal, ch, pulse_width_ns);
                    getSetter().set_dynamicParam_pg_conv_activ_ch(offsetTimeslotReal, ch, true);
                    getSetter().set_dynamicParam_loisRetardEmission_cv(offsetTimeslotReal, ch,
                            timeslot.getEmissionDelay(theCh));
                }
            }

            // Writes signal and peak gates for this timeslot; gate start and length are taken for
            // the timeslot's position in the salvo, iTimeslot, while the hardware index is the
            // global one.
            initializeGates(getSetter(), tools, (IGekkoGenericFwGenericProperties) getFwProperties(),
                    salvo.getTransducerReception(), offsetTimeslotReal, iTimeslot, salvo.getGates(),
                    salvo.getSamplingDelay(), peakGateIdMap, acqGateIdMap,
                    getCurrentSettings().getAmplitudeRefValue());
        }

        // Initialisation des focus du slot de reception en automatique (au plus
        // court il peut varier selon la configuration du slot courant)
        if (salvo.getTransducerEmission().isPhasedArray()) {
            // Runs after the loop, because it reads back the reception delays written for every
            // timeslot of the salvo.
            initializeReceptionStartFocus(salvo, cursorLocal.offsetTimeslot);
        }

        // Configuration de la rafale
        cursorLocal.offsetTimeslot += salvo.getTimeslotCount();
        // Both offsets advance by the same count, and salvoLastTimeslot too; offsetTofE and
        // offsetTofR pass through unchanged.
        cursorLocal.offsetTimeslotInFrame += salvo.getTimeslotCount();
        cursorLocal.salvoLastTimeslot += salvo.getTimeslotCount();

        // The returned cursor starts where the next salvo must start.
        return cursorLocal;
    }

    /**
     * Reads back the raw reception delays of all timeslots in the salvo and writes one common
     * start-focus value to each of them, so every timeslot gets the same alignment.
     */
    private void initializeReceptionStartFocus(ISalvo salvo, int baseIdx) {
        int index_slot;
        int index_ch;
        int index_ch_units;
        // Valeur alignement timeslot par rafale
        int delay_offset;
        int delay;
        // Start at the integer extremes so the first read delay becomes both min and max.
        int delay_min = Integer.MAX_VALUE;
        int delay_max = Integer.MIN_VALUE;
        boolean valid = false;

        ITimeslotBase tempo_n_te;

        // compute timeslot alignment
        for (index_slot = 0; index_slot < salvo.getTimeslotCount(); index_slot++) {
            // baseIdx plus the slot index gives the global timeslot, matching the indices used
            // when the delays were written.
            tempo_n_te = salvo.getTimeslot(index_slot);

            Set<Integer> set = tempo_n_te.getReceptionActiveChannels();
            for (int temp : set) {
                index_ch_units = temp;
                index_ch = salvo.getTransducerReception().getChannelMapping(index_ch_units);
                // Raw delays are read through the setter, so they reflect any conversion done when
                // they were written with the sampling frequency.
                delay = getSetter().get_dynamicParam_st_reception_delay_ch_raw(baseIdx + index_slot, index_ch);

                delay_min = Math.min(delay_min, delay);
                delay_max = Math.max(delay_max, delay);
                valid = true;
            }
        }

        // The offset is the sum of the smallest and largest raw delay: delays 10, 25 and 30 give
        // 40. With no active reception channel in any timeslot it is 0.
        delay_offset = valid ? delay_min + delay_max : 0;

        // apply alignment after compute all timeslot to be aligned
        for (index_slot = 0; index_slot < salvo.getTimeslotCount(); index_slot++) {
            // Written to every timeslot of the salvo, including those without active reception
            // channels.
            getSetter().set_dynamicParam_st_reception_start_focus_raw(baseIdx + index_slot, delay_offset);
        }

    }

    /**
     * Merges every item into the aggregator before applying any, so each handler reads settings
     * that already include all items of the batch, not just those before it.
     */
    @Override
    public final void configurePartial(
            List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
        // An unknown type is only rejected in the second loop, after every item has already been
        // merged.
        for (final IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList) {
            agregator.setPartialSettings(data);
        }
        for (final IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList) {
            configurePartialInternal(data);
        }
    }

    /**
     * Single-item update: merge into the aggregator, then write the hardware parameters for it.
     */
    @Override
    public final void configurePartial(
            IPartialSettingsGeneratorData partialData) {
        agregator.setPartialSettings(partialData);
        configurePartialInternal(partialData);
    }

    /**
     * Order of the checks matters: an object matching several interfaces is handled only by the
     * first match, so UT data goes through the UT branch, which itself runs the emission step.
     */
    protected void configurePartialInternal(IPartialSettingsGeneratorData data) {
        if (data instanceof IPartialSettingsAcquisitionTrigger) {
            configurePartial((IPartialSettingsAcquisitionTrigger) data);
        } else
            if (data instanceof IPartialSettingsUT) {
                configurePartial((IPartialSettingsUT) data);
            } else
                if (data instanceof IPartialSettingsTransducerEmission) {
                    configurePartial((IPartialSettingsTransducerEmission) data);
                } else
                    if (data instanceof IPartialSettingsGain) {
                        configurePartial((IPartialSettingsGain) data);
                    } else
                        if (data instanceof IPartialSettingsGates) {
                            configurePartial((IPartialSettingsGates) data);
                        } else
                            if (data instanceof IPartialSettingsPRF) {
                                configurePartial((IPartialSettingsPRF) data);
                            } else
                                if (data instanceof IPartialSettingsDataStreamEnabled) {
                                    configurePartial((IPartialSettingsDataStreamEnabled) data);
                                } else
                                    if (data instanceof IPartialSettingsSampling) {
                                        configurePartial((IPartialSettingsSampling) data);
                                    } else {
                                        // Thrown for any type not matched above; the aggregator
                                        // has already been updated by then.
                                        throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
                                    }

    }

    /**
     * Data-stream updates are handled entirely by the subclass.
     */
    protected abstract void configurePartial(IPartialSettingsDataStreamEnabled partialSettingsDataStreamEnabled);

    /**
     * Rewrites only the digitization delay for the salvo's timeslots, using the current aggregator
     * values of delay plus offset.
     */
    protected void configurePartial(final IPartialSettingsSampling data) {
        final ISalvoBase aSalvo = this.getCurrentSettings().getSalvoes().get(data.getSalvoIdx());
        // First global timeslot of the salvo: with counts 4, 3 and 5 and salvo index 2, min is 7
        // and max is 11.
        int sIdxMin = 0;
        for (int iSalvo = 0; iSalvo < data.getSalvoIdx(); iSalvo++) {
            sIdxMin += this.getCurrentSettings().getSalvoes().get(iSalvo).getTimeslotCount();
        }
        final int sIdxMax = sIdxMin + aSalvo.getTimeslotCount() - 1;
        final double samplingFrequency = aSalvo.getTransducerReception().getSamplingFrequency();

        // The delay does not depend on s_num; it is recomputed each pass and written to every
        // timeslot of the salvo.
        for (int s_num = sIdxMin; s_num <= sIdxMax; s_num++) {
            final double delay = aSalvo.getSamplingDelayOffset() + aSalvo.getSamplingDelay();
            this.getSetter().set_dynamicParam_sq_digit_delay(s_num, delay, samplingFrequency);

        }
    }

    /**
     * Casts the setter to the PA digitization interface; PRF values come from the aggregator and
     * the data.
     */
    protected void configurePartial(final IPartialSettingsPRF data) {
        GenericFwGenericSettingsGeneratorHelper.configurePartialPRF((IChunkDigitizationPASetter) getSetter(),
                getCurrentSettings(), data);
    }

    /**
     * Writes both trigger and coder from the data; unlike configure, there is no null check on the
     * coder here.
     */
    protected void configurePartial(final IPartialSettingsAcquisitionTrigger data) {
        GenericFwGenericSettingsGeneratorHelper.initializeTrigger((IChunkTriggerSetter) getSetter(), data.getTrigger());
        GenericFwGenericSettingsGeneratorHelper.initializeCoder((IChunkCoderSetter) getSetter(), data.getCoder());
    }

    /**
     * Replaces all gates of one salvo: every gate slot of each timeslot is zeroed first, so gates
     * removed from the list do not keep their old hardware values, then the new gates are written
     * and block information is refreshed.
     */
    protected void configurePartial(final IPartialSettingsGates data) {
        ISalvoBase salvoBase = this.getCurrentSettings().getSalvoes().get(data.getSalvoIdx());
        int sIdxMin = 0;
        for (int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); salvoIdx++) {
            sIdxMin += this.getCurrentSettings().getSalvoes().get(salvoIdx).getTimeslotCount();
        }
        int sIdxMax = sIdxMin + salvoBase.getTimeslotCount() - 1;
        Map<Integer, Integer> peakGateIdMap = computePeakGateIdMapping(data.getGates());
        Map<MapKey2<Integer, Integer>, Integer> acqGateIdMap = computeAcqGateIdMapping(tools,
                salvoBase.getTransducerReception(), data.getGates(), getMaxGateResolutions());
        // s_num is the global timeslot and timeslotIdx its position in the salvo; with sIdxMin 7,
        // global 9 reads gate start and length for timeslot 2.
        for (int s_num = sIdxMin; s_num <= sIdxMax; s_num++) {
            int timeslotIdx = s_num - sIdxMin;
            // Clears the full number of signal and peak slots the firmware supports, not only
            // those used before.
            setGatesParamToZero(this.getSetter(), s_num,
                    ((IGekkoGenericFwGenericProperties) this.getFwProperties()).getSignalGateCountMax(),
                    ((IGekkoGenericFwGenericProperties) this.getFwProperties()).getPeakGateCountMax());
            initializeGates(this.getSetter(), tools, (IGekkoGenericFwGenericProperties) getFwProperties(),
                    salvoBase.getTransducerReception(), s_num, timeslotIdx, data.getGates(),
                    salvoBase.getSamplingDelay(), peakGateIdMap, acqGateIdMap,
                    this.getCurrentSettings().getAmplitudeRefValue());

        }
        // Mise à jour des informations du bloc
        initializeBlockInfo(this.getAcquisitionInformationGenerator(), this.getCurrentSettings());
    }

    /**
     * Puts every signal gate slot and every peak gate slot of one timeslot back to a disabled,
     * zero state.
     */
    private static <T extends IChunkGateSignalSetter & IChunkGatePeakSetter> void setGatesParamToZero(T setter,
                                                                                                      int timeslotSettings, int gslCount, int gplCount) {
        for (int gateIdx = 0; gateIdx < gslCount; gateIdx++) {
            setter.set_dynamicParam_w_id(timeslotSettings, gateIdx, 0);
            setter.set_dynamicParam_w_mode(timeslotSettings, gateIdx, false, false);
            setter.set_dynamicParam_w_dec_factor(timeslotSettings, gateIdx, 0);
            setter.set_dynamicParam_w_start_depth(timeslotSettings, gateIdx, 0);
            setter.set_dynamicParam_w_width(timeslotSettings, gateIdx, 0);
            setter.set_dynamicParam_w_result_width(timeslotSettings, gateIdx, 0);
        }
        for (int i = 0; i < gplCount; i++) {
            setter.set_dynamicParam_hg_gate_mode(timeslotSettings, i, false, false, TypeSeuil.NEGATIF,
                    TypeDetection.ECHOMAX, false);
            setter.set_dynamicParam_hg_gate_id(timeslotSettings, i, 0);
            // Peak slot 0 never has its sync source written here; in computePeakGateIdMapping slot
            // 0 goes to the referent gate.
            if (i != 0) {
                setter.set_dynamicParam_hg_gate_sync_src(timeslotSettings, i, 0);
            }
            setter.set_dynamicParam_hg_gate_start_depth(timeslotSettings, i, 0);
            setter.set_dynamicParam_hg_gate_width(timeslotSettings, i, 0);
            setter.set_dynamicParam_hg_gate_threshold_low(timeslotSettings, i, 0);
            setter.set_dynamicParam_hg_gate_threshold_high(timeslotSettings, i, 0);
        }
    }

    /**
     * Assigns peak hardware slots: the first referent gate gets 0, then each peak-enabled
     * non-referent gate gets the next index in list order. With A referent, B peak, C no peak and
     * D peak, A is 0, B is 1, D is 2, and C reads as -1.
     */
    public static Map<Integer, Integer> computePeakGateIdMapping(List<IGate> gates) {
        // get is overridden so unknown ids return -1 instead of null, which avoids unboxing a null
        // into an int at the call sites.
        Map<Integer, Integer> peakGateIdMap = new HashMap<Integer, Integer>(gates.size()) {
            // -1 for an unknown gate id
            @Override
            public Integer get(Object key) {
                Integer value = super.get(key);
                return value != null ? value : -1;
            }
        };
        int iPeakGate = 0;
        for (IGate gate : gates) {
            if (gate.isReferentGateForSynchro()) {
                peakGateIdMap.put(gate.getId(), iPeakGate++);
                // Only the first referent gate found is given a slot; later referent gates are
                // skipped by both loops.
                break;
            }
        }
        // A referent gate is placed at slot 0 whether or not its peak flag is set, and is not
        // counted again here.
        for (IGate gate : gates) {
            if (gate.isPeakEnabled() && !gate.isReferentGateForSynchro()) {
                peakGateIdMap.put(gate.getId(), iPeakGate++);
            }
        }

        return peakGateIdMap;
    }

    /**
     * Gives each (gate id, decimation) pair its own acquisition slot, one slot per resolution
     * entry, picking the tightest free resolution that still holds the gate's maximum length at
     * that decimation.
     */
    public static Map<MapKey2<Integer, Integer>, Integer> computeAcqGateIdMapping(IPlatformTools tools,
                                                                                  ITransducerReception transducerReception, List<IGate> gates, int[] gateResolutions) {
        Map<MapKey2<Integer, Integer>, Integer> acqGateIdMap = new HashMap<MapKey2<Integer, Integer>, Integer>(
                gates.size()) {
            // -1 for an unknown (gate id, decimation) pair
            @Override
            public Integer get(Object key) {
                Integer value = super.get(key);
                return value != null ? value : -1;
            }
        };

        // One flag per resolution slot; shared across all gates and decimations in this call, so
        // no two pairs get the same slot.
        boolean[] acqIdxUsed = new boolean[gateResolutions.length];

        for (final IGate gate : gates) {
            for (int decimation : gate.getSignalEnabled()) {
                int gateSampleCount = tools.computeGateSampleCount(
                        transducerReception.getSamplingFrequency(), gate.getMaxLength(), decimation);
                // The first loop moves forward while the gate still fits, so with resolutions
                // listed largest first it stops just past the smallest fitting one: with {4096,
                // 2048, 1024} and 1500 samples it stops at 2.
                int acqIdx = 0;
                while (acqIdx < gateResolutions.length && gateSampleCount <= gateResolutions[acqIdx]) {
                    acqIdx++;
                }
                // Steps back to the last resolution that fits, then keeps moving to larger ones
                // while they are taken. In the example it tries index 1 (2048), then index 0
                // (4096). It throws when index 0 is reached and is also taken, or when no
                // resolution holds the gate.
                while(acqIdx == 0 || acqIdxUsed[--acqIdx]) {
                    if(acqIdx<=0) {
                        throw new HALSettingsGeneratorDataInvalidException("Can not find available signal gate");
                    }
                }
                // The chosen slot is marked so later pairs skip it; the result depends on the
                // order of gates and decimations.
                acqIdxUsed[acqIdx] = true;

                // The key pairs gate id and decimation, so one gate with two decimations takes two
                // slots.
                acqGateIdMap.put(new MapKey2<Integer, Integer>(gate.getId(), decimation), acqIdx);
            }
        }

        return acqGateIdMap;
    }

    /**
     * Writes one timeslot's signal and peak gates, then the number of active streams and the
     * lossless gate selection mask. Slot indices come from the maps built by
     * computePeakGateIdMapping and computeAcqGateIdMapping for the same gate list.
     */
    public static <T extends IChunkGateSignalSetter & IChunkGatePeakSetter & IChunkGateGeneralSetter> void initializeGates(
            T setter, IPlatformTools tools, IGekkoGenericFwGenericProperties properties,
            ITransducerReception transducerReception, int timeslotSettings, int timeslotIdx, List<IGate> gates,
            double samplingDelay, Map<Integer, Integer> peakGateIdxMap,
            Map<MapKey2<Integer, Integer>, Integer> acqGateIdxMap, double amplitudeRefValue) {

        final double samplingFrequency = transducerReception.getSamplingFrequency();
        int signalGateCount = 0;
        int gateSelectMask = 0;

        for (final IGate gate : gates) {
            // Start and length are in samples at decimation 1 and are shared by the signal and
            // peak settings of the gate.
            int gateStart_ech = 0;
            int gateLength_ech = 0;

            // Traitement du parametre de la gate ///
            // Conversion temps vers nombre d'échantillons
            gateLength_ech = tools.computeGateSampleCount(samplingFrequency, gate.getLength(timeslotIdx), 1);
            // A synchronized gate start is used as is; an unsynchronized one is taken relative to
            // the digitization delay. For example start 10, delay 4 and frequency 100 give (10 -
            // 4) * 100 = 600; the cast truncates toward zero.
            if (gate.isSynchronized()) {
                gateStart_ech = (int) (gate.getStart(timeslotIdx) * samplingFrequency);
            } else {
                gateStart_ech = (int) ((gate.getStart(timeslotIdx) - samplingDelay) * samplingFrequency);
            }

            // En cas d'erreur de valeur de la fenetre d'analyse, on l'ajuste
            // automatiquement
            if (gateStart_ech < 0) {
                LogSettings.printLn("HAL Warning: Gate delay can not be smaller than digit delay!");
                // A gate starting before the digitized window is cut: start -50 with length 200
                // becomes start 0 and length 150; a length that turns negative is set to 0.
                gateLength_ech += gateStart_ech;
                gateStart_ech = 0;
                if (gateLength_ech < 0) {
                    gateLength_ech = 0;
                }
            }
            // One signal slot is written for each decimation factor the gate returns.
            for (int decimationFactor : gate.getSignalEnabled()) {
                int acqIdx = acqGateIdxMap.get(new MapKey2<Integer, Integer>(gate.getId(), decimationFactor));
                // The result width uses the decimation factor, while the window width above stays
                // at decimation 1.
                int gateLength_ech_total = tools.computeGateSampleCount(samplingFrequency, gate.getLength(timeslotIdx),
                        decimationFactor);
                // Mise en place des parametre hard pour les gate de signal ///
                setter.set_dynamicParam_w_id(timeslotSettings, acqIdx, gate.getId());
                setter.set_dynamicParam_w_mode(timeslotSettings, acqIdx, true, gate.isSynchronized());
                setter.set_dynamicParam_w_dec_factor(timeslotSettings, acqIdx, decimationFactor);
                setter.set_dynamicParam_w_start_depth(timeslotSettings, acqIdx, gateStart_ech);
                setter.set_dynamicParam_w_width(timeslotSettings, acqIdx, gateLength_ech);
                setter.set_dynamicParam_w_result_width(timeslotSettings, acqIdx, gateLength_ech_total);
                // Only pairs that pass isSignalEnabled for this factor count as streams and set
                // their bit; a slot index of 3 sets bit 3.
                if (gate.isSignalEnabled(decimationFactor)) {
                    signalGateCount++;
                    gateSelectMask |= 1<<acqIdx;

                }

            }
            // Peak gates use the peak map, so the peak slot can differ from the signal slot of the
            // same gate.
            if (gate.isPeakEnabled()) {
                // Mise en place des parametre hard pour les gate de peak ///
                int iPeakGate = peakGateIdxMap.get(gate.getId());
                setter.set_dynamicParam_hg_gate_id(timeslotSettings, iPeakGate, gate.getId());

                // Seuil a appliquer
                int thresholdPercent = (int) Math.round(amplitudeRefValue * gate.getThreshold() / 100.0);
                // The threshold is a percentage of the reference amplitude, rounded: reference
                // 2048 and threshold 50 give 1024. Absolute uses -1024 to 1024, negative -1024 to
                // 0, positive 0 to 1024.
                int minSeuil;
                int maxSeuil;
                TypeSeuil seuilType;
                switch (gate.getThresholdType()) {
                    case ABSOLUTE:
                        seuilType = TypeSeuil.ABSOLUE;
                        minSeuil = -thresholdPercent;
                        maxSeuil = thresholdPercent;
                        break;
                    case NEGATIVE:
                        seuilType = TypeSeuil.NEGATIF;
                        minSeuil = -thresholdPercent;
                        maxSeuil = 0;
                        break;
                    case POSITIVE:
                        seuilType = TypeSeuil.POSITIF;
                        minSeuil = 0;
                        maxSeuil = thresholdPercent;
                        break;
                    default: // Exception ici
                        throw new HALSettingsGeneratorDataInvalidException("Invalid threshold type \""
                                + gate.getThresholdType() + "\"");
                }

                // Any detection mode not listed falls back to first echo instead of throwing,
                // unlike the threshold type.
                TypeDetection peakDetectionType = null;
                switch (gate.getPeakDetectionMode()) {
                    case PEAK_MAX:
                        peakDetectionType = TypeDetection.ECHOMAX;
                        break;
                    case PEAK_MAX_THRESHOLD_CROSSING:
                        peakDetectionType = TypeDetection.ECHOMAXTHRESHOLDCROSSING;
                        break;
                    case FIRST_PEAK:
                        peakDetectionType = TypeDetection.FIRSTECHO;
                        break;
                    case FIRST_PEAK_THRESHOLD_CROSSING:
                        peakDetectionType = TypeDetection.FIRSTECHOTHRESHOLDCROSSING;
                        break;
                    case LAST_PEAK:
                        peakDetectionType = TypeDetection.LASTECHO;
                        break;
                    default:
                        peakDetectionType = TypeDetection.FIRSTECHO;
                        break;
                }
                // The peak gate is marked as synchronized from the gate's own flag and enabled
                // with the threshold and detection types chosen above.
                setter.set_dynamicParam_hg_gate_mode(timeslotSettings, iPeakGate, gate.isSynchronized(), false,
                        seuilType, peakDetectionType, true);
                // The sync source is only written for a gate synchronized on another gate; its
                // value is that other gate's peak slot, or -1 if it has none.
                if (gate.isSynchronized() && gate.getId() != gate.getSynchroId()) {
                    int synchroPeakIdx = peakGateIdxMap.get(gate.getSynchroId());
                    setter.set_dynamicParam_hg_gate_sync_src(timeslotSettings, iPeakGate, synchroPeakIdx);

                }
                // The peak gate shares the clamped start and the decimation-1 width computed for
                // the signal gate.
                setter.set_dynamicParam_hg_gate_start_depth(timeslotSettings, iPeakGate, gateStart_ech);
                setter.set_dynamicParam_hg_gate_width(timeslotSettings, iPeakGate, gateLength_ech);
                // Seuil a appliquer
                setter.set_dynamicParam_hg_gate_threshold_low(timeslotSettings, iPeakGate, minSeuil);
                setter.set_dynamicParam_hg_gate_threshold_high(timeslotSettings, iPeakGate, maxSeuil);
                // Peak gates are counted in the same stream total and set bits above the signal
                // range: with 8 signal slots, peak slot 1 sets bit 9.
                if (gate.isPeakEnabled()) {
                    signalGateCount++;
                    gateSelectMask |= 1<<(iPeakGate+properties.getSignalGateCountMax());
                }
            }

        }
        // Nombre de gate actives
        setter.set_dynamicParam_gate_number_stream(timeslotSettings, signalGateCount);
        // Masque des gates selectionnees
        setter.set_dynamicParam_fb_lossless_gate_select(timeslotSettings, gateSelectMask);
    }

    /**
     * This class embeds trace of last settings (no to be confused with
     * settings ajusted)
     *
     */
    public static class SettingsGain {
        /**
         * Holds the analog gain, first numeric sum gain and second numeric sum gain as last split
         * and clamped, not as given in the settings.
         */
        private double ana = 0.0;
        private double numSum1 = 0.0;
        private double numSum2 = 0.0;
    }

    /**
     * Partial gain update: the gains and beam balancing come from the data, the timeslot range
     * from the salvo's position in the aggregator.
     */
    protected final void configurePartial(IPartialSettingsGain data) {
        final ISalvoBase aSalvo = this.getCurrentSettings().getSalvoes().get(data.getSalvoIdx());

        // With counts 4, 3 and 5 and salvo index 1, the range is 4 to 6.
        int sIdxMin = getFirstTimeSlot(this.getCurrentSettings().getSalvoes(), data.getSalvoIdx());
        int sIdxMax = getLastTimeSlot(this.getCurrentSettings().getSalvoes(), data.getSalvoIdx());
        initializeGain(aSalvo, data.getAnalogicGainOnElementaryChannel(), data.getFirstNumericGainOnSum(),
                data.getSecondNumericGainOnSum(), data.getBeamBalancingGain(), sIdxMin, sIdxMax,
                this.getCurrentSettings().isCalibrationModeEnabled());

    }

    /**
     * Reads all gains from the salvo itself and delegates to the full overload with the current
     * calibration mode.
     */
    protected final void initializeGain(ISalvoBase aSalvo, int s_num_settingsMin, int s_num_settingsMax) {

        final double ana = aSalvo.getAnalogicGainOnElementaryChannel();
        final double numSum1 = aSalvo.getFirstNumericGainOnSum();
        final double numSum2 = aSalvo.getSecondNumericGainOnSum();
        List<Double> beamBalancingGains = aSalvo.getBeamBalancingGains();
        initializeGain(aSalvo, ana, numSum1, numSum2, beamBalancingGains, s_num_settingsMin, s_num_settingsMax,
                getCurrentSettings().isCalibrationModeEnabled());
    }

    /**
     * For each timeslot in the inclusive range, splits analog and numeric gain, moves any analog
     * excess over the limit to the first numeric gain, and writes the result.
     */
    protected void initializeGain(final ISalvoBase aSalvo, final double ana, final double numSum1,
                                  final double numSum2, final List<Double> beamBalancingGain, final int s_num_settingsMin, final int s_num_settingsMax,
                                  boolean calibrationModeEnabled) {

        // The analog limit depends on PA or conventional reception and on whether calibration mode
        // is active without a calibration.
        final double gain_ana_max = getGainAnaMax(aSalvo.getTransducerReception().isPhasedArray(),
                calibrationModeEnabled, calibrationManager, (IGekkoGenericFwGenericProperties) getFwProperties());

        // Seeded with the requested values; for conventional reception these stay in the cache and
        // are reused by every timeslot of the loop.
        settingsGainCache.ana = ana;
        settingsGainCache.numSum1 = numSum1;
        settingsGainCache.numSum2 = numSum2;

        // Paramètre de controle d'etat d'empechement du gain
        // / la trace de trop plein dans le gain numerique.
        boolean gain_ana_last_status = true;

        // For PA, beam balancing gains are indexed from the start of the range, so the list needs
        // one entry per timeslot; a null or empty list means 0.
        for (int s_num_settings = s_num_settingsMin; s_num_settings <= s_num_settingsMax; s_num_settings++) {

            if (aSalvo.getTransducerReception().isPhasedArray()) {
                double _bb = beamBalancingGain != null && !beamBalancingGain.isEmpty()
                        ? beamBalancingGain.get(s_num_settings - s_num_settingsMin) : 0.0;
                // Ana-first fills the analog stage first and sends overflow to the second numeric
                // gain; digit-first adds beam balancing to the first numeric gain and leaves
                // analog as given.
                if (aSalvo.isAnaFirst()) {
                    splitAnaFirst(ana, numSum1, numSum2, _bb, settingsGainCache, gain_ana_max);
                } else {
                    splitDigitFirst(ana, numSum1, numSum2, _bb, settingsGainCache);
                }
            }

            // Overflow check after the split. For conventional gain with ana 45, limit 40 and
            // numSum1 3, the cache becomes 40 and 8; later timeslots reuse 40 and 8, so the excess
            // moves only once.
            if (settingsGainCache.ana > gain_ana_max) {
                LogSettings.printLnCond(ERR_GAIN_ANA_OUT_OF_RANGE, "[HALPP] gain_ana (" + settingsGainCache.ana
                        + "dB) > gain ana max (" + gain_ana_max + "dB); The excess is tranfered to num gain !");
                // Transfert de la valeur en trop
                settingsGainCache.numSum1 += settingsGainCache.ana - gain_ana_max;
                // The flag only tracks the last timeslot, because each pass overwrites it.
                settingsGainCache.ana = gain_ana_max;
                gain_ana_last_status = false;
            } else {
                LogSettings.resetCond(ERR_GAIN_ANA_OUT_OF_RANGE);
                gain_ana_last_status = true;
            }

            // The conventional analog gain is linearized for its channel after clamping. The value
            // written is therefore the adjusted one; the cache keeps the clamped one for the next
            // timeslot.
            double gainAnaWritten = settingsGainCache.ana;
            // Linearization uses the mapped first active reception channel, and only the written
            // value changes; the cache keeps the unlinearized one.
            if (!aSalvo.getTransducerReception().isPhasedArray()) {
                int chIdx = aSalvo.getTransducerReception().getChannelMapping(
                        (int) aSalvo.getTransducerReception().getActiveChannels().iterator().next());
                gainAnaWritten = settingsAjuster.linearizeConvAnalogicGain(chIdx, settingsGainCache.ana);
            }
            // Analog gain and first numeric gain are written together; the TOFD flag of the
            // reception transducer is passed along.
            getSetter().set_dynamicParam_gain(aSalvo.getTransducerReception().isPhasedArray(),
                    aSalvo.getTransducerReception().isTofd(), s_num_settings, gainAnaWritten,
                    settingsGainCache.numSum1);

            // The second numeric gain is written separately as the gain adjust value.
            getSetter().set_dynamicParam_dg_gain_ajust_value(aSalvo.getTransducerReception().isPhasedArray(),
                    s_num_settings, settingsGainCache.numSum2);
        }

        // When the last timeslot was clamped, the warning condition is reset with a false flag
        // after the loop instead of being cleared in it.
        if (!gain_ana_last_status) {
            LogSettings.resetCond(ERR_GAIN_ANA_OUT_OF_RANGE, false);
        }
    }

    /**
     * Example with gain_ana_max 40: ana 50 and beam balancing 2 give analog 40, numSum1 unchanged,
     * numSum2 12 plus its requested value. Ana 10 and beam balancing -15 give analog 0, since a
     * negative sum is raised to 0.
     */
    private SettingsGain splitAnaFirst(double anaGain, double digit_gain1, double digit_gain2,
                                       double beamBalancingGain, SettingsGain settingsCache, double gain_ana_max) {
        if (settingsCache == null) {
            settingsCache = new SettingsGain();
        }
        // The beam balancing gain is added to the analog gain before comparing with the limit, so
        // it may push part of the analog gain to the second numeric gain.
        if (anaGain + beamBalancingGain > gain_ana_max) {
            settingsCache.ana = gain_ana_max;
            settingsCache.numSum1 = digit_gain1;
            settingsCache.numSum2 = anaGain + beamBalancingGain - gain_ana_max + digit_gain2;
        } else {
            double _ana = anaGain + beamBalancingGain;
            if (_ana < 0) {
                _ana = 0;
            }
            settingsCache.ana = _ana;
            settingsCache.numSum1 = digit_gain1;
            settingsCache.numSum2 = digit_gain2;
        }
        return settingsCache;
    }

    /**
     * Keeps analog as requested and adds beam balancing to the first numeric gain: ana 30, gain1 5
     * and beam balancing 2 give 30, 7 and gain2. The limit is applied afterwards by
     * initializeGain.
     */
    private SettingsGain splitDigitFirst(double anaGain, double digit_gain1, double digit_gain2,
                                         double beamBalancingGain, SettingsGain settingsCache) {
        if (settingsCache == null) {
            settingsCache = new SettingsGain();
        }
        settingsCache.ana = anaGain;
        settingsCache.numSum1 = digit_gain1 + beamBalancingGain;
        settingsCache.numSum2 = digit_gain2;
        return settingsCache;
    }

    /**
     * Calibration limits are used only when calibration mode is on and the manager reports no
     * calibration yet; otherwise the normal PA or conventional limits apply.
     */
    private double getGainAnaMax(boolean isPA, boolean calibrationModeEnabled,
                                 ICalibrationManager calibrationManager, IGekkoGenericFwGenericProperties fwProperties) {
        if (calibrationModeEnabled && !calibrationManager.isCalibrated()) {
            return isPA ? fwProperties.getAnalogGainPAMaxForCalibration()
                    : fwProperties.getAnalogGainConvMaxForCalibration();
        } else {
            return isPA ? fwProperties.getAnalogGainPAMax() : fwProperties.getAnalogGainConvMax();
        }
    }

    /**
     * Partial entry point: only salvoes that are full ISalvo objects get FIR, average and IIR
     * written; other salvo types are skipped.
     */
    private void configureFirAverageAndIIR(final IFullSettingsDataGeneric generatorData,
                                           final IPlatformProperties properties, final IFIRComputer firComputer, final IPartialSettingsUT data) {
        // Correction de la FDA si elle est configurée
        int salvoIdx = data.getSalvoIdx();
        ISalvoBase salvoBase = generatorData.getSalvoes().get(salvoIdx);
        if (salvoBase instanceof ISalvo) {
            ISalvo salvo = (ISalvo) salvoBase;
            final int firstTimeSlot = getFirstTimeSlot(generatorData.getSalvoes(), salvoIdx);
            final int lastTimeSlot = getLastTimeSlot(generatorData.getSalvoes(), salvoIdx);
            configureFirAverageAndIIR(salvo, salvoIdx, firstTimeSlot, lastTimeSlot);
        }

    }

    /**
     * The same FIR result, average and IIR settings are written to every timeslot from timeSlotMin
     * to timeSlotMax inclusive.
     */
    private void configureFirAverageAndIIR(final ISalvo salvo, int salvoIdx, int timeSlotMin,
                                           int timeSlotMax) {
        // The salvo index doubles as the FIR coefficient set id, so each salvo loads into its own
        // set.
        int firId = salvoIdx;
        FIRCoeff firValue = initFir(salvo.getTransducerReception(), salvo.getFIR(), firId, getFIRComputer());
        boolean iirEnabled = salvo.isIirFilterEnabled();
        // In dynamic mode, IIR is switched off when the FIR low cut is below the subclass
        // threshold, overriding the salvo flag.
        if (isIIRSettingsDynamic() && isFIRFreqMinEnableIIR() && firValue != null
                && firValue.getFreqMin() < getFIRFreqMinEnableIIR()) {
            iirEnabled = false;
        }
        // With no FIR, the enable flag, set id and multiplier are zeroed per timeslot rather than
        // left as before.
        for (int timeSlot = timeSlotMin; timeSlot <= timeSlotMax; timeSlot++) {
            if (firValue != null) {
                getSetter().set_dynamicParam_fir_e(timeSlot, true);
                getSetter().set_dynamicParam_fir_coeff_set_id(timeSlot, firId);
                getSetter().set_dynamicParam_fir_mult_coeff(timeSlot, firValue.getFirMultCoeff());
            } else {
                getSetter().set_dynamicParam_fir_e(timeSlot, false);
                getSetter().set_dynamicParam_fir_coeff_set_id(timeSlot, 0);
                getSetter().set_dynamicParam_fir_mult_coeff(timeSlot, 0);
            }
            // Réglage de l'average
            initializeAverage(timeSlot, salvo.getTransducerReception().getAverageMode());
            // In static mode IIR is left alone here, since configure already wrote one value for
            // the whole frame.
            if (isIIRSettingsDynamic()) {
                getSetter().set_staticOrDynamicParam_iir_e(timeSlot, iirEnabled);
            }
        }
    }

    /**
     * Coefficients are loaded into set firId, or the set is cleared when the computer returns
     * null; the result decides what configureFirAverageAndIIR writes.
     */
    private FIRCoeff initFir(ITransducerReception transducerR, IFIR fir, final int firId, IFIRComputer firComputer) {
        FIRCoeff firValue = firComputer.computeFIR(transducerR, fir);
        if (firValue != null) {
            getSetter().set_fir_coeffs(firValue.getCoeff(), firId);
        } else {
            getSetter().clear_fir_coeffs(firId);
        }
        return firValue;
    }

    /**
     * Sums the counts of all salvoes before salvoIdx; an index past the end gives the total count.
     */
    private static int getFirstTimeSlot(final List<ISalvoBase> salvos, final int salvoIdx) {
        int firstTimeSlot;
        int salvoIdx_tmp;
        salvoIdx_tmp = 0;
        firstTimeSlot = 0;
        for (ISalvoBase itSalvo : salvos) {
            if (salvoIdx_tmp == salvoIdx) {
                break;
            }
            firstTimeSlot += itSalvo.getTimeslotCount();
            salvoIdx_tmp++;
        }
        return firstTimeSlot;
    }

    /**
     * Inclusive last timeslot: with counts 4 and 3, salvo 1 gives 4 + 3 - 1 = 6. An index past the
     * end returns the total count without subtracting 1.
     */
    private static int getLastTimeSlot(List<ISalvoBase> salvos, int salvoIdx) {

        int salvoIdx_tmp = 0;
        int lastTimeSlot = 0;
        for (ISalvoBase itSalvo : salvos) {
            lastTimeSlot += itSalvo.getTimeslotCount();
            if (salvoIdx_tmp == salvoIdx) {
                return lastTimeSlot - 1;
            }
            salvoIdx_tmp++;
        }
        return lastTimeSlot;
    }

    /**
     * Averaging is on for every mode except DISABLED, and the iteration count comes from the
     * mode's step, which is also written when disabled.
     */
    private void initializeAverage(final int timeslotSettings, final EAverageMode averageMode) {
        getSetter().set_dynamicParam_avm(timeslotSettings, averageMode != EAverageMode.DISABLED);
        getSetter().set_dynamicParam_avm_iter_nbr(timeslotSettings, averageMode.getStep());
    }
}

/*
 * Checks the Gen2 TFM settings generator and the static helpers of
 * GekkoGenericFwGenericSettingsGenerator: gate id mappings, the frame's block layout, gain split
 * and clamping, FIR, averaging and IIR per timeslot, the checks shared across salvoes, and
 * dispatch of partial settings. Fixture builds the generator from the FWTFM firmware files and the
 * Gen2 platform properties, with a BufferMapperSupport behind its buffer writer, so each named
 * parameter can be read back after configure or configurePartial. The builders make phased-array
 * salvoes of two timeslots each, so a parameter read for two salvoes holds four entries, salvo 0's
 * first.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import static fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator.*;
import static org.junit.Assert.*;

import fr.cea.impact.core.MapKey2;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.access.frame.IFrameCharacteristics.Block;
import fr.m2m.hal.exceptions.*;
import fr.m2m.hal.fw.properties.GekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.PlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.*;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.*;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMTools;
import fr.m2m.hal.platform.portable.generic.gen2.*;
import fr.m2m.hal.settings.data.implementations.*;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.*;
import fr.m2m.hal.settings.data.interfaces.partial.*;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GekkoGenericFwGenericSettingsGeneratorTest {

    /** The TFM firmware's generator built as its firmware support builds it. */
    public static class Fixture {
        /**
         * Maps parameter names onto the settings buffer laid out by groups.csv and settings.csv;
         * both the buffer writer and the tests' reads use it.
         */
        public final BufferMapperSupport mapper;
        public final GekkoGen2FwTFMSettingsGenerator generator;

        public Fixture() {
            File fw = new File("src/main/hal/Gen2/FWTFM");
            PlatformGekkoGen2Properties pp = new PlatformGekkoGen2Properties();
            pp.load(new File("src/main/hal/Gen2/platform.properties"));
            mapper = new BufferMapperSupport(new GroupGenerator(new File(fw, "groups.csv"), new File(fw, "settings.csv")));
            DataProviderAPI dp = new DataProviderAPI("src/main/hal");
            PlatformTools tools = new PlatformTools();
            // Linearization leaves values as they are, but raises the conventional analog gain 1 dB.
            ISettingsAjuster adjuster = new ISettingsAjuster() {
                // The +1 dB makes linearization visible in the written value: 20 dB is read back
                // as 210.
                public double linearizeConvAnalogicGain(int ch, double gain) { return gain + 1; }
                public double linearizeConvHT(int ch, double v) { return v; }
                public double linearizePaHT(int ch, double v) { return v; }
                public void configureLinearizationPASettings(IChunkCalibrationPASetter s) { }
                public void configureLinearizationConvSettings(IChunkCalibrationConvSetter s) { }
                public IPlatformProperties getProperties() { return pp; }
            };
            // The buffer writer shares mapper, which is what lets values read back what configure
            // wrote.
            generator = new GekkoGen2FwTFMSettingsGenerator(pp, new GekkoFwTFMProperties(new File(fw, "fw.properties")),
                    adjuster, tools, new GekkoGenericFwTFMTools(), dp, new AcquisitionInformationGenerator(tools, pp.getCountOfCoderMax()),
                    new GenericFwTFMSettingsBufferWriter(pp, mapper), () -> true, new FIRComputerGen2(dp, pp));
        }

        /**
         * Entry i of the named unsigned parameter, for i from 0 to count - 1.
         */
        public int[] values(String name, int count) {
            int[] v = new int[count];
            for (int i = 0; i < count; i++) {
                v[i] = mapper.getUnsignedParam(name, i);
            }
            return v;
        }
    }

    /**
     * Settings holding the salvoes in order, with a trigger at frequency 1000.
     */
    public static FullSettingsDataGeneric settings(ISalvoBase... salvoes) {
        FullSettingsDataGeneric s = new FullSettingsDataGeneric();
        s.trigger = new AcquisitionTrigger();
        ((AcquisitionTrigger) s.trigger).frequency = 1000;
        s.salvoes.addAll(List.of(salvoes));
        return s;
    }

    /** Phased array on channels 0 and 1. */
    public static <T extends ASalvo> T init(T s, double fs) {
        TransducerEmission e = new TransducerEmission();
        TransducerReception r = new TransducerReception();
        // Chained assignment: emission and reception are both phased array.
        e.isPhasedArray = r.isPhasedArray = true;
        // 20 V pulses of 100 ns, in the units ITransducerEmission uses.
        e.pulseTension = 20;
        e.pulseWidth = 100;
        r.samplingFrequency = fs;
        // Logical channel c maps to unit channel c on both sides.
        e.channelsMapping = r.channelsMapping = Map.of(0, 0, 1, 1);
        s.transducerEmission = e;
        s.transducerReception = r;
        // The PRF is written as 100 / prf: 0.002 gives the 50000 read in
        // partialSettingsDispatched.
        s.prf = 0.002;
        s.samplingDepth = 5;
        return s;
    }

    /** Two timeslots, each emitting on one channel and receiving on both. */
    public static Salvo pa(double fs, Gate... gates) {
        Salvo s = init(new Salvo(), fs);
        for (int c = 0; c < 2; c++) {
            Timeslot t = new Timeslot();
            // Timeslot c emits on channel c alone with no delay; both channels receive undelayed.
            t.emissionDelays.put(c, 0.);
            t.receptionDelays.put(0, 0.);
            t.receptionDelays.put(1, 0.);
            s.timeslots.add(t);
        }
        // Each gate is shared by the salvo's two timeslots.
        s.gates.addAll(List.of(gates));
        return s;
    }

    static Gate gate(int id, double length, boolean peak, boolean referent) {
        Gate g = new Gate();
        g.id = id;
        // One start and one length per timeslot of pa's salvoes.
        g.starts.addAll(List.of(0., 0.));
        g.lengths.addAll(List.of(length, length));
        g.isPeakEnabled = peak;
        g.isReferentGateForSynchro = referent;
        // Signal enabled under key 1 only; the acquisition mapping below is keyed by gate id and
        // this key, and key 2 maps to -1.
        g.signalEnabled.put(1, true);
        return g;
    }

    @Test
    public void gateIdMappings() {
        // a and b are 10 us peak gates, b the synchronization referent; c has no peak; d is a 30
        // us peak gate.
        Gate a = gate(1, 10, true, false), b = gate(2, 10, true, true), c = gate(3, 10, false, false), d = gate(4, 30, true, false);
        Map<Integer, Integer> peaks = computePeakGateIdMapping(List.of(a, b, c, d));
        // Peak ids: b, the referent, gets 0, then a and d take 1 and 2; c, without a peak, gets
        // -1.
        assertEquals(List.of(1, 0, -1, 2), List.of(peaks.get(1), peaks.get(2), peaks.get(3), peaks.get(4)));

        // At 100 MHz, 10 us (1000 samples) fits the 2048 slot, 30 us only the 65536 one; a taken
        // slot moves the gate to the next larger one.
        ITransducerReception r = pa(100).transducerReception;
        PlatformTools tools = new PlatformTools();
        int[] resolutions = {65536, 2048};
        Map<MapKey2<Integer, Integer>, Integer> acq = computeAcqGateIdMapping(tools, r, List.of(d, a), resolutions);
        // d's key (4, 1) gets slot 0 (65536), a's (1, 1) slot 1 (2048); (1, 2) is not enabled,
        // hence -1.
        assertEquals(List.of(0, 1, -1), List.of(acq.get(new MapKey2<>(4, 1)), acq.get(new MapKey2<>(1, 1)), acq.get(new MapKey2<>(1, 2))));
        acq = computeAcqGateIdMapping(tools, r, List.of(a, b), resolutions);
        // a takes the 2048 slot first, so b, also 10 us, moves to 65536.
        assertEquals(List.of(1, 0), List.of(acq.get(new MapKey2<>(1, 1)), acq.get(new MapKey2<>(2, 1))));
        // With two slots, a third gate with signal enabled is refused.
        assertThrows(HALSettingsGeneratorDataInvalidException.class,
                () -> computeAcqGateIdMapping(tools, r, List.of(a, b, c), resolutions));
    }

    @Test
    public void blocksStartFourByteAligned() {
        // 0.02 us at 50 MHz is one sample.
        Salvo s = pa(50, gate(0, 0.02, true, false));
        // One timeslot, so one shot.
        s.timeslots.remove(1);
        // 5 stands where Fixture passes the platform's maximum coder count.
        IAcquisitionInformationEx info = new AcquisitionInformationGenerator(new PlatformTools(), 5)
                .getAcquisitionInformation(settings(s));
        // Header and 3 table entries (92), the trigger (24), one 1-sample shot (2, padded to 4), one peak record.
        assertEquals(List.of(92, 116, 120), info.getBlocks().stream().map(Block::offset).toList());
        // 116 + 2 = 118 is padded to 120, and the peak record runs from 120 to 128, so it takes 8
        // bytes.
        assertEquals(128, info.getFrameFwSize());
    }

    @Test
    public void gainSplitAndClamp() {
        Fixture f = new Fixture();
        Salvo anaFirst = pa(50), digitFirst = pa(50);
        anaFirst.isAnaFirst = true;
        anaFirst.analogicGainOnElementaryChannel = 30;
        // Beam balancing per timeslot: 15 dB for the first, 5 dB for the second.
        anaFirst.beamBalancingGains = List.of(15., 5.);
        digitFirst.analogicGainOnElementaryChannel = 50;
        digitFirst.beamBalancingGains = List.of(4., 4.);
        anaFirst.firstNumericGainOnSum = digitFirst.firstNumericGainOnSum = 3;
        anaFirst.secondNumericGainOnSum = digitFirst.secondNumericGainOnSum = 2;
        f.generator.configure(settings(anaFirst, digitFirst));
        // PA limit 40 dB, values in 0.1 dB. Analog first: the excess goes to the second digital
        // gain. Digital first: beam balancing goes to the first digital gain, then the analog excess.
        assertArrayEquals(new int[] {400, 350, 400, 400}, f.values("gain_ana_pa", 4));
        // Analog first keeps the first digital gain at 3 (30); digital first gets 3 + 4 beam
        // balancing + 10 analog excess = 17 (170).
        assertArrayEquals(new int[] {30, 30, 170, 170}, f.values("gain_num1", 4));
        // In digital-first mode the second digital gain stays 2 dB (20).
        assertArrayEquals(new int[] {70, 20, 20, 20}, f.values("dg_gain_ajust_value", 4));

        // Conventional: each timeslot's analog gain is linearized once.
        Salvo conv = pa(50);
        ((TransducerEmission) conv.transducerEmission).isPhasedArray = ((TransducerReception) conv.transducerReception).isPhasedArray = false;
        conv.analogicGainOnElementaryChannel = 20;
        f.generator.configure(settings(conv));
        // 20 + 1 from the adjuster = 21 dB (210) per timeslot; linearizing twice would give 220.
        assertArrayEquals(new int[] {210, 210}, f.values("gain_ana_cv", 2));
    }

    @Test
    public void firAverageAndIirPerTimeslot() {
        Fixture f = new Fixture();
        Salvo off = pa(50), on = pa(50);
        // Only on gets a FIR and AVERAGE_4 averaging.
        on.fir = new FIR(EFIRMode.FIR_BANDPASS, 1, 10);
        ((TransducerReception) on.transducerReception).averageMode = EAverageMode.AVERAGE_4;
        // Both IIR flags are set, since one flag serves all salvoes.
        off.isIirFilterEnabled = on.isIirFilterEnabled = true;
        f.generator.configure(settings(off, on));
        // Timeslots 0-1 belong to off and 2-3 to on.
        assertArrayEquals(new int[] {0, 0, 1, 1}, f.values("fir_e", 4));
        assertArrayEquals(new int[] {0, 0, 1, 1}, f.values("fir_coeff_set_id", 4));
        // on's first timeslot gets a nonzero FIR multiplier.
        assertTrue(f.values("fir_mult_coeff", 4)[2] > 0);
        assertArrayEquals(new int[] {0, 0, 1, 1}, f.values("avm", 4));
        // AVERAGE_4 writes avm 1 with 4 iterations; off writes 0 with 1.
        assertArrayEquals(new int[] {1, 1, 4, 4}, f.values("avm_iter_nbr", 4));
        // iir_e is a single entry for the whole settings.
        assertEquals(1, f.mapper.getUnsignedParam("iir_e", 0));

        // One IIR flag for all salvoes; one sampling frequency and one pulse voltage for all phased-array salvoes.
        on.isIirFilterEnabled = false;
        // The IIR flags now differ between salvoes.
        assertThrows(HALInvalidValueException.class, () -> f.generator.configure(settings(off, on)));
        // Sampling frequencies of 50 and 25 MHz differ.
        assertThrows(HALInvalidValueException.class, () -> f.generator.configure(settings(pa(50), pa(25))));
        ((TransducerEmission) on.transducerEmission).pulseTension = 40;
        // on now differs from a fresh pa(50) by its 40 V pulse.
        assertThrows(HALInvalidValueException.class, () -> f.generator.configure(settings(pa(50), on)));
    }

    @Test
    public void partialSettingsDispatched() {
        Fixture f = new Fixture();
        // Salvo 0 carries gate 1 without a peak; salvo 1 has no gate.
        f.generator.configure(settings(pa(50, gate(1, 2, false, false)), pa(50)));
        // Through the interface: this package also sees the protected per-kind overloads.
        ISettingsGeneratorPortable g = f.generator;
        AcquisitionTrigger onCoder = new AcquisitionTrigger();
        onCoder.source = IAcquisitionTrigger.ETriggerSource.CODER;
        g.configurePartial(new IPartialSettingsAcquisitionTrigger() {
            public IAcquisitionTrigger getTrigger() { return onCoder; }
            // The null coder goes through without error.
            public ICoder getCoder() { return null; }
        });
        // A CODER trigger source sets trigger_on_coder to 1.
        assertEquals(1, f.mapper.getUnsignedParam("trigger_on_coder", 0));

        // One UT partial on salvo 1 sets pulse, PRF, FIR and averaging together.
        g.configurePartial(new IPartialSettingsUT() {
            public int getSalvoIdx() { return 1; }
            public double getPulseWidth() { return 200; }
            public double getPulseTension() { return 20; }
            public double getPRF() { return 0.004; }
            public IFIR getFIR() { return new FIR(EFIRMode.FIR_BANDPASS, 1, 10); }
            public EAverageMode getAverageMode() { return EAverageMode.AVERAGE_2; }
        });
        // 100 / prf: 0.002 stays 50000 for salvo 0, and 0.004 gives 25000 for salvo 1.
        assertArrayEquals(new int[] {50000, 50000, 25000, 25000}, f.values("sq_prf_value", 4));
        // Written as width / 2.5: 100 ns gives 40, 200 ns gives 80.
        assertArrayEquals(new int[] {40, 40, 80, 80}, f.values("pg_pulse_width_pa", 4));
        assertArrayEquals(new int[] {0, 0, 1, 1}, f.values("fir_e", 4));

        // A list of partials, all on salvo 0, applied in one call.
        g.configurePartial(List.of(new IPartialSettingsTransducerEmission() {
            public int getSalvoIdx() { return 0; }
            public double getPulseWidth() { return 50; }
            public double getPulseTension() { return 20; }
        }, new IPartialSettingsPRF() {
            public int getSalvoIdx() { return 0; }
            public double getPRF() { return 0.001; }
        }, new IPartialSettingsSampling() {
            public int getSalvoIdx() { return 0; }
            public double getSamplingDelay() { return 1; }
        }, new IPartialSettingsGain() {
            public int getSalvoIdx() { return 0; }
            public double getAnalogicGainOnElementaryChannel() { return 20; }
            public double getFirstNumericGainOnSum() { return 1; }
            public double getSecondNumericGainOnSum() { return 0; }
            public List<Double> getBeamBalancingGain() { return null; }
        }));
        // 50 ns gives 20.
        assertArrayEquals(new int[] {20, 20, 80, 80}, f.values("pg_pulse_width_pa", 4));
        // 100 / 0.001 = 100000.
        assertArrayEquals(new int[] {100000, 100000, 25000, 25000}, f.values("sq_prf_value", 4));
        // A 1 us delay at 50 MHz is 50 samples; salvo 1 keeps 0.
        assertArrayEquals(new int[] {50, 50, 0, 0}, f.values("sq_digit_delay", 4));
        // 20 dB in 0.1 dB steps is 200; the null beam-balancing list is accepted, and salvo 1
        // stays 0.
        assertArrayEquals(new int[] {200, 200, 0, 0}, f.values("gain_ana_pa", 4));

        // New gates rewrite the timeslots' gates and the frame's block table.
        assertEquals(2, f.mapper.getUnsignedParam("block_qty", 0));
        // block_qty was 2, the trigger and salvo 0's signal block; peak gate 7 adds a signal and a
        // peak block, making 4.
        g.configurePartial(new IPartialSettingsGates() {
            public int getSalvoIdx() { return 1; }
            public List<IGate> getGates() { return List.of(gate(7, 2, true, false)); }
        });
        // Both of salvo 1's timeslots now name gate 7.
        assertArrayEquals(new int[] {0, 0, 7, 7}, f.values("hg_gate_id1", 4));
        assertEquals(4, f.mapper.getUnsignedParam("block_qty", 0));

        // A partial of no known kind is refused.
        assertThrows(HALSettingsGeneratorDataInvalidException.class,
                () -> g.configurePartial(new IPartialSettingsGeneratorData() { }));
    }
}

/*
 * Computes the frame layout a settings set produces. It walks the salvoes in order and collects
 * one raw entry per block: type, salvo index, data id, shot count and byte size. It then gives
 * each block an offset after the header and the block table, rounding every block up to a multiple
 * of 4 bytes. The result holds the total frame size, the blocks and the salvo list, and answers
 * per-salvo questions (sampling frequency, gate by id) from those same salvoes. A salvo of any
 * other type raises an exception before any offset is computed.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IFrameCharacteristics.Block;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame layout: a 20-byte header, a 24-byte table entry per block, then the blocks, each 4-byte
 * aligned. The trigger block comes first; then, per classic salvo and gate, a signal block per
 * streamed decimation, a peak block when peak-enabled and a peak-echo block for the synchro
 * referent; per TFM salvo, an image block when pixel data are on and an FMC signal block (data 0,
 * every reception channel) when FMC is on. Shots = the salvo's timeslot count (1 for an image).
 */
public class AcquisitionInformationGenerator implements IAcquisitionInformationGenerator {
    private static final int HEADER_SIZE = 20;
    private static final int BLOCK_ENTRY_SIZE = 24;
    /**
     * Bytes per sample, multiplied into every signal and image block size.
     */
    private static final int SAMPLE_SIZE = 2;
    /**
     * Bytes per shot in peak and peak-echo blocks.
     */
    private static final int PEAK_RECORD_SIZE = 8;

    private final IPlatformTools tools;
    /**
     * Number of coders whose values the trigger block carries; the trigger block is 4 bytes plus 4
     * per coder, so 2 coders give 12 bytes.
     */
    private final int coderCount;

    public AcquisitionInformationGenerator(IPlatformTools tools, int coderCount) {
        this.tools = tools;
        this.coderCount = coderCount;
    }

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsDataGeneric settings) {
        // Each entry is {type, salvo index, data id, shot count, size in bytes}; offsets wait
        // until the table length, and so the first data offset, is known.
        final List<int[]> entries = new ArrayList<>();
        // The trigger block is always first, with salvo 0, data 0 and a single shot.
        entries.add(new int[] {IFrameCharacteristics.BLOCK_TRIGGER, 0, 0, 1, 4 + 4 * coderCount});
        final List<ISalvoBase> salvoes = settings.getSalvoes();
        for (int salvoIdx = 0; salvoIdx < salvoes.size(); salvoIdx++) {
            final ISalvoBase salvoBase = salvoes.get(salvoIdx);
            // Shot count used by every block of this salvo except the image block, which has one
            // shot.
            final int shots = salvoBase.getTimeslotCount();
            final double fs = salvoBase.getTransducerReception().getSamplingFrequency();
            if (salvoBase instanceof ISalvoTFM) {
                final ISalvoTFM salvo = (ISalvoTFM) salvoBase;
                if (salvo.isPixelDataEnabled()) {
                    entries.add(new int[] {IFrameCharacteristics.BLOCK_TFM_IMAGE, salvoIdx, 0, 1,
                            salvo.getPixelXCount() * salvo.getPixelYCount() * SAMPLE_SIZE});
                }
                if (salvo.isFMCEnabled()) {
                    // The FMC block is sized for the widest reception aperture over all timeslots,
                    // so every shot has room for the largest channel count; timeslots with 16 and
                    // 32 active channels give 32.
                    int aperture = 0;
                    for (int ts = 0; ts < shots; ts++) {
                        aperture = Math.max(aperture, salvo.getTimeslot(ts).getReceptionActiveChannels().size());
                    }
                    // Samples per shot are the decimation-1 sample count for the salvo's sampling
                    // depth times the aperture; 500 samples x 32 channels = 16000, so 4 shots give
                    // 4 x 16000 x 2 = 128000 bytes.
                    final int samples = tools.computeGateSampleCount(fs, salvo.getSamplingDepth(), 1) * aperture;
                    entries.add(new int[] {IFrameCharacteristics.BLOCK_SIGNAL, salvoIdx, 0, shots,
                            shots * samples * SAMPLE_SIZE});
                }
            } else if (salvoBase instanceof ISalvo) {
                for (IGate gate : ((ISalvo) salvoBase).getGates()) {
                    // Only decimations that isSignalEnabled confirms get a block, and each one
                    // gets its own block with the gate id as data id; two decimations give two
                    // blocks that differ only in size.
                    for (int decimation : gate.getSignalEnabled()) {
                        if (gate.isSignalEnabled(decimation)) {
                            final int samples = tools.computeGateSampleCount(fs, gate.getMaxLength(), decimation);
                            entries.add(new int[] {IFrameCharacteristics.BLOCK_SIGNAL, salvoIdx, gate.getId(), shots,
                                    shots * samples * SAMPLE_SIZE});
                        }
                    }
                    // A peak block holds one 8-byte record per shot.
                    if (gate.isPeakEnabled()) {
                        entries.add(new int[] {IFrameCharacteristics.BLOCK_PEAK, salvoIdx, gate.getId(), shots,
                                shots * PEAK_RECORD_SIZE});
                    }
                    if (gate.isReferentGateForSynchro()) {
                        entries.add(new int[] {IFrameCharacteristics.BLOCK_PEAK_ECHO, salvoIdx, gate.getId(), shots,
                                shots * PEAK_RECORD_SIZE});
                    }
                }
            } else {
                // Thrown while entries are still being collected, so no layout is returned.
                throw new HALSettingsGeneratorDataInvalidException("Unsupported salvo type ! Must be ISalvoTFM or ISalvo");
            }
        }

        final List<Block> blocks = new ArrayList<>(entries.size());
        // The first block starts after the header and the whole block table; 3 entries give 20 + 3
        // x 24 = 92.
        int offset = HEADER_SIZE + entries.size() * BLOCK_ENTRY_SIZE;
        for (int[] e : entries) {
            blocks.add(new Block(e[0], e[1], e[2], e[3], offset, e[4]));
            // The block keeps its unpadded size, but the next offset skips the padded one; a
            // 10-byte block at 92 puts the next block at 104.
            offset += align4(e[4]);
        }
        // After the loop, offset points just past the last padded block, which makes it the frame
        // size.
        return new AcquisitionInformation(offset, blocks, salvoes);
    }

    private static int align4(int size) {
        // Adds 3, then clears the two low bits: 10 becomes 13, then 12; 12 becomes 15, then 12.
        return (size + 3) & ~3;
    }

    /**
     * Keeps the salvo list the layout was built from, so a salvo index in a block can be looked up
     * here.
     */
    private static final class AcquisitionInformation implements IAcquisitionInformationEx {
        private final int frameSize;
        private final List<Block> blocks;
        private final List<ISalvoBase> salvoes;

        AcquisitionInformation(int frameSize, List<Block> blocks, List<ISalvoBase> salvoes) {
            this.frameSize = frameSize;
            this.blocks = blocks;
            this.salvoes = salvoes;
        }

        @Override
        public int getFrameFwSize() {
            return frameSize;
        }

        @Override
        public int getFrameSwSize() {
            // Processing copies the frame as is into a pool frame.
            return frameSize;
        }

        @Override
        public List<Block> getBlocks() {
            return blocks;
        }

        @Override
        public ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoId) {
            // salvoId indexes the salvo list in the same order as the salvo index stored in the
            // blocks.
            final ISalvoBase salvo = salvoes.get(salvoId);
            return new ISalvoAcquisitionInformation() {
                @Override
                public double getSamplingFrequency() {
                    return salvo.getTransducerReception().getSamplingFrequency();
                }

                @Override
                public IGate getGate(int dataId) {
                    // Only classic salvoes have gates; a TFM salvo, or an id that no gate has,
                    // gives null, and the first gate with a matching id wins.
                    if (salvo instanceof ISalvo) {
                        for (IGate gate : ((ISalvo) salvo).getGates()) {
                            if (gate.getId() == dataId) {
                                return gate;
                            }
                        }
                    }
                    return null;
                }
            };
        }
    }
}

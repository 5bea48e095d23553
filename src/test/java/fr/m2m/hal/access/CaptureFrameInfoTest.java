/*
 * Checks that frames from the emulated unit are read through the block table in their header.
 * FrameCharacterizer derives characteristics from ten captured frames, CaptureFrameInfo turns them
 * into block addresses, and an extractor from CaptureFrameExtractorFactory decodes each frame's
 * trigger, peak and peak-echo records. A wrong version, an absent block and a block placed inside
 * the table must each throw HALException.
 */
package fr.m2m.hal.access;

import static fr.m2m.hal.platform.portable.generic.acquisitionEngine.EmulatedUnit.FRAME_SIZE;
import static fr.m2m.hal.platform.portable.generic.acquisitionEngine.EmulatedUnit.FRAME_VERSION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.EmulatedUnit;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.Frame;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class CaptureFrameInfoTest {

    /**
     * Runs r and fails the test unless it throws HALException; any other exception propagates and
     * errors the test.
     */
    private static void assertRefused(Runnable r) {
        try {
            r.run();
            fail();
        } catch (HALException e) {
            // refused
        }
    }

    @Test
    public void emulatedFramesAreReadThroughTheirBlockTable() {
        final IDataProvider dp = EmulatedUnit.open((short) 2, (short) 0);
        // Room for exactly ten frames of FRAME_SIZE, one per trigger below.
        final ByteBuffer stream = ByteBuffer.allocateDirect(10 * FRAME_SIZE);
        dp.beginStream(stream);
        for (int i = 0; i < 10; i++) {
            dp.triggerAcquisition();
        }
        assertRefused(() -> FrameCharacterizer.characterizeFrame(stream, FRAME_VERSION + 1));
        final IFrameCharacteristics characteristics = FrameCharacterizer.characterizeFrame(stream, FRAME_VERSION);
        final IFrameInfo info = new CaptureFrameInfo(characteristics, null);
        // Offset 116 and size 24 are the trigger entry of EmulatedUnit.BLOCKS.
        assertEquals(116, info.getTriggerAddress(0));
        assertEquals(24, info.getTriggerSize(0));
        assertArrayEquals(new int[] {0, 1}, info.getSalvoIds());
        assertArrayEquals(new int[] {0}, info.getDataIds(1));
        assertEquals(3, info.getShotCount(1));
        assertTrue(info.hasPeakData(0, 0));
        assertFalse(info.hasPeakEchoData(0, 0));
        // The peak entry spans 16 bytes from 396 over 2 shots, so each shot takes 8 and shot 1
        // starts at 404; shot 2 does not exist.
        assertEquals(396 + 8, info.getPeakDataAddress(0, 0, 0, 1));
        assertRefused(() -> info.getPeakDataAddress(0, 0, 0, 2));
        // Only salvo 1 has a peak-echo block.
        assertRefused(() -> info.getPeakEchoDataAddress(0, 0, 0));

        // Over ten frames the unit finds no echo once per shot: those records are invalid.
        final IFrameExtractor extractor = new CaptureFrameExtractorFactory(characteristics).create();
        final Frame frame = new Frame(null);
        int invalidPeaks = 0;
        int invalidEchoes = 0;
        for (int k = 0; k < 10; k++) {
            // Windows the stream onto frame k, so slice() yields that frame alone, header first.
            stream.limit((k + 1) * FRAME_SIZE).position(k * FRAME_SIZE);
            frame.setFrame(stream.slice(), false);
            // Ids follow trigger order from 0, so frame k has id k.
            assertEquals(k, FrameCharacterizer.characterizeHeader(frame.getFrame()).getFrameId());
            assertEquals(5, extractor.extractTrigger(frame.getBufferView(116, 24)).getCoderValues().length);
            for (int shot = 0; shot < 2; shot++) {
                final IFrameExtractor.IPeakData peak = extractor.extractPeakData(
                        frame.getBufferView(info.getPeakDataAddress(k, 0, 0, shot), info.getPeakDataSize(k, 0, 0, shot)), 0, 0, shot);
                invalidPeaks += peak.isValid() ? 0 : 1;
                // A valid peak must lie within the first 64 samples and be positive.
                assertTrue(!peak.isValid() || peak.getSampleIndex() < 64 && peak.getValue() > 0);
            }
            // One record at offset 412 (size 24) covers all three shots of salvo 1, data 0.
            final IFrameExtractor.IEchoData echo = extractor.extractPeakEchoData(frame.getBufferView(412, 24), 1, 0);
            for (int shot = 0; shot < 3; shot++) {
                invalidEchoes += echo.isValid(shot) ? 0 : 1;
            }
        }
        // Out of 20 peak records and 30 echo shots over the ten frames, exactly 2 and 3 are
        // invalid, one per shot.
        assertEquals(2, invalidPeaks);
        assertEquals(3, invalidEchoes);

        // A block inside the table is refused.
        stream.clear().order(ByteOrder.LITTLE_ENDIAN).putInt(20 + 16, 32);
        assertRefused(() -> FrameCharacterizer.characterizeFrame(stream));
    }
}

/*
 * Runs RingBufferVisuExtractor's thread from a started RingBuffer into a FrameLocker whose frames
 * come from a FrameGeneratorPool limited to four frames. After ten triggers the test polls the
 * locker for the newest frame, giving the frame it held back to the pool, until it holds id 9.
 * Once the extractor is stopped, the stream is left unread.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import static fr.m2m.hal.platform.portable.generic.acquisitionEngine.EmulatedUnit.FRAME_SIZE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FrameLocker;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FramePool;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;

import org.junit.Test;

public class RingBufferVisuExtractorTest {

    @Test
    public void newestFramesReachTheLockerUntilStopped() throws Exception {
        final IDataProvider dp = EmulatedUnit.open((short) 5, (short) 2);
        final RingBuffer ring = new RingBuffer(dp, EmulatedUnit.BUFFERS, new PerformanceData(1), null);
        ring.initialize(FRAME_SIZE, EmulatedUnit.FRAME_VERSION);
        ring.start();
        final HealthMonitor health = new HealthMonitor(new FramePool(), new FramePool(), new FramePool(), null, null);
        health.setMaxFrameCount(4);
        final FrameGeneratorPool pool = new FrameGeneratorPool(health);
        pool.initializeFrameSize(FRAME_SIZE);
        final FrameLocker locker = new FrameLocker(pool);
        final RingBufferVisuExtractor extractor = new RingBufferVisuExtractor(pool, ring, locker);

        extractor.start();
        try {
            // A second start throws IllegalStateException while the thread runs.
            extractor.start();
            fail();
        } catch (IllegalStateException e) {
            // one thread only
        }
        // More frames than the budget: the locker keeps only the newest, older ones go back.
        for (int i = 0; i < 10; i++) {
            dp.triggerAcquisition();
            Thread.sleep(5);
        }
        ByteBuffer frame = null;
        // At most 1000 polls of 5 ms each, about 5 s, until the held frame's id reaches 9, the
        // tenth frame counting from 0.
        for (int i = 0; i < 1000 && (frame == null || FrameCharacterizer.characterizeHeader(frame).getFrameId() < 9); i++) {
            Thread.sleep(5);
            final ByteBuffer newest = locker.get();
            if (newest != null) {
                // Giving back each replaced frame keeps the extractor within the pool budget of
                // four.
                pool.setFrameAsAvailable(frame);
                frame = newest;
            }
        }
        assertEquals(9, FrameCharacterizer.characterizeHeader(frame).getFrameId());

        extractor.stop();
        assertFalse(extractor.isStarted());
        dp.triggerAcquisition();
        Thread.sleep(50);
        // Nothing reads the stream any more.
        assertEquals(FRAME_SIZE, dp.updateStream(0));
        // Extractor first, then the ring: stopped and released.
        ring.stop();
        ring.release();
    }
}

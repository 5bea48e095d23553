/*
 * Exercises RingBuffer over the emulated unit's stream: calls refused before initialization, while
 * started and after release; in-order extraction and the lossless count; dropping; recovery after
 * the ring overflows; a drop waiting for an extraction that holds the lock; and a recovery whose
 * stream cannot restart. Frames are told apart by the id in their header, counted from the first
 * one extracted.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import static fr.m2m.hal.platform.portable.generic.acquisitionEngine.EmulatedUnit.FRAME_SIZE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI;
import fr.m2m.hal.platform.portable.lowlevel.DataProviderAPINative;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;

import org.junit.Test;

public class RingBufferTest {

    private static int frameId(ByteBuffer frame) {
        return FrameCharacterizer.characterizeHeader(frame).getFrameId();
    }

    private static void trigger(IDataProvider dp, int count) {
        for (int i = 0; i < count; i++) {
            dp.triggerAcquisition();
        }
    }

    @Test
    public void extractsTheEmulatedStreamInOrder() throws Exception {
        final IDataProvider dp = EmulatedUnit.open((short) 1, (short) 0);
        final RingBuffer ring = new RingBuffer(dp, EmulatedUnit.BUFFERS, new PerformanceData(1), null);
        final ByteBuffer frame = ByteBuffer.allocateDirect(FRAME_SIZE);
        try {
            // dropFrame before initialize throws HALException.
            ring.dropFrame();
            fail();
        } catch (HALException e) {
            // not initialized
        }

        ring.initialize(FRAME_SIZE, EmulatedUnit.FRAME_VERSION);
        ring.start();
        // Once started, start, clear and release are each refused.
        for (Runnable r : new Runnable[] {ring::start, ring::clear, ring::release}) {
            try {
                r.run();
                fail();
            } catch (HALException e) {
                // started
            }
        }

        // Five frames: two taken one by one, three left counted.
        trigger(dp, 5);
        ring.extractFrame(frame);
        final int first = frameId(frame);
        ring.extractFrame(frame);
        assertEquals(first + 1, frameId(frame));
        assertEquals(3, ring.getLosslessFrameCountAvailable());
        // Returns 2 and yields first + 4, the last of the three frames available.
        assertEquals(2, ring.extractFrame_internal(frame, true));
        assertEquals(first + 4, frameId(frame));

        // Drops only frames already counted available.
        trigger(dp, 3);
        ring.extractFrame(frame);
        ring.dropFrame();
        ring.extractFrame(frame);
        // Frames first + 5 to first + 7: 5 extracted, 6 dropped, 7 extracted.
        assertEquals(first + 7, frameId(frame));

        // With one frame counted, fill the ring past its size: stream error until recovered, and the
        // recovered stream counts no frame until the unit gives one.
        trigger(dp, 2);
        // Leaves first + 9 counted in the ring.
        ring.extractFrame(frame);
        // With first + 9 held, only getFrameCountMax - 1 of these fit; the last overflows the
        // ring.
        trigger(dp, ring.getFrameCountMax());
        // checkStream gives -1 while the stream is in error and 0 once recovered.
        assertEquals(-1, dp.checkStream());
        ring.recover();
        assertEquals(0, dp.checkStream());
        assertEquals(0, ring.getLosslessFrameCountAvailable());
        trigger(dp, 1);
        ring.extractFrame(frame);
        // Ids first + 10 to first + 8 + max went to the frames that fit, so the next is first + 9
        // + max.
        assertEquals(first + 9 + ring.getFrameCountMax(), frameId(frame)); // the refused frame took no id

        // Stop must come first, since clear and release are refused while started.
        ring.stop();
        ring.clear();
        ring.release();
        assertFalse(ring.isInitialized());
        try {
            ring.extractFrame(frame);
            fail();
        } catch (HALException e) {
            // released
        }
    }

    @Test(timeout = 10000)
    public void dropFrameWaitsForTheExtractionHoldingTheLock() throws Exception {
        final IDataProvider dp = EmulatedUnit.open((short) 1, (short) 0);
        final RingBuffer ring = new RingBuffer(dp, EmulatedUnit.BUFFERS, new PerformanceData(1), null);
        final ByteBuffer frame = ByteBuffer.allocateDirect(FRAME_SIZE);
        ring.initialize(FRAME_SIZE, EmulatedUnit.FRAME_VERSION);
        ring.start();
        trigger(dp, 1);
        ring.extractFrame(frame);
        final int first = frameId(frame);

        // The extraction waits for a frame while holding the lock; the drop waits for the extraction.
        final Thread extraction = new Thread(() -> {
            try {
                ring.extractFrame(ByteBuffer.allocateDirect(FRAME_SIZE));
            } catch (InterruptedException e) {
                // A Runnable cannot throw the checked InterruptedException, so the interrupt flag
                // is restored instead.
                Thread.currentThread().interrupt();
            }
        });
        extraction.start();
        // Spin until the extraction thread sits in a timed wait.
        while (extraction.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
        final Thread drop = new Thread(ring::dropFrame);
        drop.start();
        // Still alive after 200 ms: the drop is blocked.
        drop.join(200);
        assertTrue(drop.isAlive());
        // Both frames arrive at once (the unit's lock), so the drop always finds the second one counted.
        synchronized (DataProviderAPINative.getInstance()) {
            trigger(dp, 2);
        }
        extraction.join();
        drop.join();
        trigger(dp, 1);
        ring.extractFrame(frame);
        // The extraction took first + 1 and the drop discarded first + 2, so the next frame is
        // first + 3.
        assertEquals(first + 3, frameId(frame));
        ring.stop();
        ring.release();
    }

    @Test
    public void recoverReportsAStreamItCannotRestart() throws Exception {
        // Called for its configuration of the emulated unit; the provider it returns is not used.
        EmulatedUnit.open((short) 1, (short) 0);
        // One-element array so the anonymous subclass reads a flag the test changes later.
        final boolean[] refuse = {false};
        final IDataProvider dp = new DataProviderAPI(null) {
            @Override
            public boolean beginStream(ByteBuffer buffer) {
                // While refusing, the real beginStream is not called.
                return !refuse[0] && super.beginStream(buffer);
            }
        };
        final RingBuffer ring = new RingBuffer(dp, EmulatedUnit.BUFFERS, new PerformanceData(1), null);
        ring.initialize(FRAME_SIZE, EmulatedUnit.FRAME_VERSION);
        ring.start();
        // One more frame than the ring holds overflows it even when it starts empty.
        trigger(dp, ring.getFrameCountMax() + 1);
        assertEquals(-1, dp.checkStream());
        refuse[0] = true;
        assertThrows(HALException.class, ring::recover);
        // The ended stream leaves the ring stopped, so it can be released and started again.
        assertFalse(ring.isStarted());
        refuse[0] = false;
        // With beginStream allowed again, the stopped ring restarts.
        ring.start();
        ring.stop();
        ring.release();
    }
}

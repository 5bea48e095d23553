/*
 * Runs one thread that, over and over, takes a frame from the generator pool, has the ring buffer
 * copy its oldest frame into it and pushes it to the unprocessed FIFO. The pool's budget acts as
 * backpressure: while the budget is exhausted, the thread reports it and retries every
 * millisecond. stop interrupts and joins the thread, and start needs it stopped.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFramePool;

import java.nio.ByteBuffer;

/**
 * Moves every frame of the ring buffer, in order, into the unprocessed FIFO. No frame is dropped:
 * when the frame budget is reached it waits for the next stages to give frames back.
 */
public class RingBufferLosslessExtractor {

    private final IFrameGeneratorPool frameGeneratorPool;
    private final IRingBuffer ringBuffer;
    private final IFramePool unprocessed;
    private final HealthMonitor healthMonitor;

    private Thread thread;

    public RingBufferLosslessExtractor(IFrameGeneratorPool frameGeneratorPool, IRingBuffer ringBuffer, IFramePool unprocessed,
            HealthMonitor healthMonitor) {
        this.frameGeneratorPool = frameGeneratorPool;
        this.ringBuffer = ringBuffer;
        this.unprocessed = unprocessed;
        this.healthMonitor = healthMonitor;
    }

    /**
     * Loops until interrupted; a HALException costs only the frame in hand, and the loop goes on
     * with the next one.
     */
    private void run() {
        while (true) {
            ByteBuffer frame = null;
            try {
                frame = getNewFrame();
                ringBuffer.extractFrame(frame);
                unprocessed.pushFrame(frame);
                // The FIFO now owns the frame, so the finally block must not give it back; any
                // earlier exit returns the frame to the pool.
                frame = null;
            } catch (final HALException e) {
                // Logged under a shared key, and the loop carries on.
                LogSettings.printLnCond("[RB-Lossless] extraction error", e.getMessage());
            } catch (final InterruptedException e) {
                LogSettings.printLn("RingBufferLossless extractor Thread interrupted.");
                // Interruption is the only way out of the loop, and stop relies on it.
                break;
            } finally {
                if (frame != null) {
                    frameGeneratorPool.setFrameAsAvailable(frame);
                }
            }
        }
    }

    /**
     * Never returns null: it waits out a budget error in 1 ms steps, reporting each one through
     * reportFifoFull, which prints once until the next initialize.
     */
    private ByteBuffer getNewFrame() throws InterruptedException {
        while (true) {
            try {
                return frameGeneratorPool.getNewFrame();
            } catch (final HALOutOfMemoryException e) {
                healthMonitor.reportFifoFull();
                // An interrupt during the sleep propagates and ends run.
                Thread.sleep(1);
            }
        }
    }

    /**
     * Only one thread: a second start without stop() fails.
     */
    public void start() {
        if (thread != null) {
            throw new IllegalStateException("RingBufferLossless extractor already started");
        }
        thread = new Thread(this::run, "Capture HALPP - RingBufferLossless extractor");
        thread.start();
    }

    public void stop() {
        // Does nothing when not started; the join lets the thread give back its frame before stop
        // returns.
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Cleared so that start can be called again.
            thread = null;
        }
    }
}

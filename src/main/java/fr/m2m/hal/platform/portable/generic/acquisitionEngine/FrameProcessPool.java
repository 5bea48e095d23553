/*
 * Runs a fixed set of worker threads that take frames from the unprocessed FIFO, convert each with
 * the worker's own FrameProcessor and push the results to the processed FIFO in the order the
 * frames were taken. A ticket taken under takeLock fixes each frame's place, and publish holds a
 * worker until every earlier ticket has been published or dropped. Frames whose processing fails
 * are dropped, and every frame not pushed goes back to the generator pool. Settings changes are
 * forwarded to every processor, and start and stop bracket the threads.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFramePool;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.nio.ByteBuffer;

/**
 * FRAME_PROCESS_THREAD_COUNT threads moving frames from the unprocessed FIFO to the processed one,
 * in order, each thread with its own FrameProcessor (and processing contexts). When no pool frame is left for the
 * result, the firmware frame goes on as it is: it has the software frame's layout.
 */
public class FrameProcessPool {

    public static final int FRAME_PROCESS_THREAD_COUNT = 4;
    private static final long POLL_TIMEOUT_MS = 100;

    private final IFrameGeneratorPool frameGeneratorPool;
    private final IFramePool unprocessed;
    private final IFramePool processed;
    /**
     * Created once and reused across stop and start, so processing contexts survive a restart;
     * thread i always drives processors[i].
     */
    private final FrameProcessor[] processors = new FrameProcessor[FRAME_PROCESS_THREAD_COUNT];
    /**
     * Null while stopped; only read or changed under this object's monitor.
     */
    private Thread[] threads;
    private final Object takeLock = new Object();
    private final Object order = new Object();
    /**
     * Ticket of the next frame taken from the unprocessed FIFO; only changed under takeLock.
     */
    private long nextTicket;
    /**
     * Ticket that publish lets through next; only read and changed under order.
     */
    private long nextPublished;

    public FrameProcessPool(IFrameGeneratorPool frameGeneratorPool, IFramePool unprocessed, IFramePool processed,
            PerformanceData performanceData, IGeneralPlatformProperties platformProperties) {
        this.frameGeneratorPool = frameGeneratorPool;
        this.unprocessed = unprocessed;
        this.processed = processed;
        for (int i = 0; i < FRAME_PROCESS_THREAD_COUNT; i++) {
            processors[i] = new FrameProcessor(frameGeneratorPool, performanceData, platformProperties);
        }
    }

    /**
     * The loop ends only when an InterruptedException reaches it, which is how stop ends it.
     */
    private void run(FrameProcessor processor) {
        try {
            while (true) {
                final ByteBuffer frame;
                final long ticket;
                // Popping and numbering under one lock makes ticket order equal FIFO order; the
                // 100 ms timeout makes a worker facing an empty FIFO give the lock up so another
                // worker can try.
                synchronized (takeLock) {
                    frame = unprocessed.popFrame(POLL_TIMEOUT_MS);
                    ticket = frame == null ? -1 : nextTicket++;
                }
                if (frame != null) {
                    // A frame whose processing yields null still goes through publish, so its
                    // ticket advances nextPublished and its frame goes back to the pool.
                    publish(ticket, frame, process(processor, frame));
                }
            }
        } catch (final InterruptedException e) {
            // stop()
        }
    }

    /**
     * Null when the frame cannot be processed.
     */
    private static ByteBuffer process(FrameProcessor processor, ByteBuffer frame) {
        try {
            return processor.processFrame(frame);
        } catch (final HALOutOfMemoryException e) {
            return frame;
        } catch (final InterruptedException e) {
            // Kept for the loop, which ends at its next wait.
            Thread.currentThread().interrupt();
            return null;
        } catch (final HALException e) {
            // The error is logged under a shared key and the frame is dropped.
            LogSettings.printLnCond("[FrameProcessPool] processing error", e.getMessage());
            return null;
        }
    }

    /**
     * Frames reach the processed FIFO in the order they left the unprocessed one: each waits for
     * the frames taken before it.
     */
    private void publish(long ticket, ByteBuffer frame, ByteBuffer result) throws InterruptedException {
        boolean published = false;
        try {
            synchronized (order) {
                // Example: three workers take tickets 0, 1 and 2; if ticket 2 finishes first, it
                // waits here until the others have moved nextPublished from 0 to 2.
                while (ticket != nextPublished) {
                    order.wait();
                }
                if (result != null) {
                    processed.pushFrame(result);
                    published = true;
                }
                // Advanced even for a dropped frame, so one failure does not stall the frames
                // behind it.
                nextPublished++;
                order.notifyAll();
            }
        } finally {
            // The input frame goes back unless it was itself pushed, as on the out-of-memory path;
            // a computed result that was not pushed, as when the wait is interrupted, goes back
            // too.
            if (result != frame) {
                frameGeneratorPool.setFrameAsAvailable(frame);
            }
            if (!published && result != null) {
                frameGeneratorPool.setFrameAsAvailable(result);
            }
        }
    }

    public synchronized void start() {
        if (threads != null) {
            throw new IllegalStateException("FrameProcessPool already started");
        }
        // Both counters restart together, keeping them in step for the new threads.
        nextTicket = 0;
        nextPublished = 0;
        threads = new Thread[FRAME_PROCESS_THREAD_COUNT];
        for (int i = 0; i < FRAME_PROCESS_THREAD_COUNT; i++) {
            final FrameProcessor processor = processors[i];
            threads[i] = new Thread(() -> run(processor), "Capture HALPP - FrameProcessPool #" + i);
            threads[i].start();
        }
    }

    /**
     * Interrupts the threads and waits for them; a frame being processed is given back.
     */
    public synchronized void stop() {
        if (threads == null) {
            return;
        }
        // All threads are interrupted before any join, so they wind down together instead of one
        // after another.
        for (Thread thread : threads) {
            thread.interrupt();
        }
        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (final InterruptedException e) {
            // Being interrupted while joining leaves threads set, so the pool still counts as
            // started.
            throw new RuntimeException(e);
        }
        // Cleared so that start can be called again.
        threads = null;
    }

    public synchronized boolean isStarted() {
        return threads != null;
    }

    /**
     * Each processor reads the category when it next creates a context; contexts already created
     * keep the category they were made with.
     */
    public void setFirmwareCategory(EnumFirmwareCategory firmwareCategory) {
        for (FrameProcessor processor : processors) {
            processor.setFirmwareCategory(firmwareCategory);
        }
    }

    /**
     * Each processor builds its own context for these ids and releases its contexts of other major
     * ids.
     */
    public void updatePostProcessing(IFullSettingsDataGeneric settings, short settingsMajorId, short settingsMinorId,
            IFirmwareGenericSupport firmwareSupport) {
        for (FrameProcessor processor : processors) {
            processor.updatePostProcessing(settings, settingsMajorId, settingsMinorId, firmwareSupport);
        }
    }

    public void clearContextSettings() {
        for (FrameProcessor processor : processors) {
            processor.clearContextSettings();
        }
    }

    public void exportContext(String rootDir, String name) {
        for (int i = 0; i < FRAME_PROCESS_THREAD_COUNT; i++) {
            // The #i suffix keeps the file names of the processors apart.
            processors[i].exportContext(rootDir, name + "#" + i);
        }
    }
}

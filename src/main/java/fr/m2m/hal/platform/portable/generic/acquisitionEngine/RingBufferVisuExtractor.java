/*
 * Runs a background thread that repeatedly takes a free frame buffer from a pool, fills it with
 * the newest ring-buffer frame while older ones are discarded, and hands it to a frame locker for
 * display. start() creates and starts the thread, and stop() interrupts it and joins it; the
 * started flag guards both. A buffer belongs to the pool until it is filled and handed on, and it
 * goes back to the pool whenever a step fails.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameLocker;

import java.nio.ByteBuffer;

public class RingBufferVisuExtractor {

    private Thread thRingBufferVisuExtractor;

    //DI
    private final IRingBuffer ringBuffer;
    private final IFrameLocker visuFrameLocker;
    private final IFrameGeneratorPool frameGeneratorPool;

    private boolean started = false;

    public RingBufferVisuExtractor(final IFrameGeneratorPool frameGeneratorPool, final IRingBuffer ringBuffer, IFrameLocker visuFrameLocker) {
        this.frameGeneratorPool = frameGeneratorPool;
        this.ringBuffer = ringBuffer;
        this.visuFrameLocker = visuFrameLocker;
    }

    private Runnable getThRingBufferVisuExtractor() {

        return new Runnable() {

            @Override
            public void run() {

                // The loop ends only on an interrupt or an out-of-memory error; other failures are
                // logged and the next frame is tried.
                while (true) {

                    ByteBuffer visualisationFrame = null;

                    try {
                        visualisationFrame = frameGeneratorPool.getNewFrame();

                        //TODO Check this may be a blocking call : to provide a frame only (drop unused frames)
                        ringBuffer.extractLastFrameAndDrop(visualisationFrame); //GetLastRoi frame

                        // push IFrameHeader
                        // TODO add telemetry List<Telemetry>


                        visuFrameLocker.put(visualisationFrame); //frame will be GetFree by display-thread - when it's no more needed
                        // Once the locker holds the frame, nulling the local keeps the finally
                        // block from returning it to the pool.
                        visualisationFrame = null;

                    } catch (final HALException t) {
                        //TODO change design to don't use exception
                        LogSettings.printLn(t.getMessage());
                        //blocking frame read / CaptureStopForced command?
                    } catch (final InterruptedException e) {
                        LogSettings.printLn("RingBufferVisualizationFrame extractor Thread interrupted.");
                        break;
                    } catch (final HALOutOfMemoryException e) {
                        LogSettings.printLn("RingBufferVisualizationFrame extractor Thread interrupted.");
                        break;

                    } catch (final Throwable t) {
                        t.printStackTrace();
                    }finally {
                        // Reached only when extraction or hand-off failed, so the unused buffer
                        // goes back to the pool.
                        if (visualisationFrame != null) {
                            frameGeneratorPool.setFrameAsAvailable(visualisationFrame);
                            visualisationFrame = null;
                        }
                    }
                }
            }
        };
    }

    /**
     * A new thread is built on each start; starting twice throws IllegalStateException.
     */
    public void start() {

        if (!started) {
            thRingBufferVisuExtractor = new Thread(getThRingBufferVisuExtractor());
            thRingBufferVisuExtractor.setName("Capture HALPP - RingBufferVisualizationFrame extractor");
            thRingBufferVisuExtractor.start();
            started = true;

        } else {
            throw new IllegalStateException();
        }

    }

    public void stop() {

        if (started) {
            // The interrupt surfaces as InterruptedException from the blocking calls, which ends
            // the loop; join then waits for the thread to finish.
            thRingBufferVisuExtractor.interrupt();

            try {
                thRingBufferVisuExtractor.join();
            } catch (final InterruptedException e) {
                // If the caller is interrupted while waiting, the exception is wrapped and started
                // stays true.
                throw new RuntimeException(e);
            }
            thRingBufferVisuExtractor = null;
            started = false;
        }

    }

    public boolean isStarted() {
        return started;
    }

}

package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;

/**
 * The lossless frame stream of the unit, read one frame at a time.
 */
public interface IRingBuffer {

    boolean isInitialized();

    /** Copies the oldest frame into frameDst, waiting until one is available. */
    void extractFrame(ByteBuffer frameDst) throws InterruptedException;

    /** Copies the newest frame into frameDst and drops the older ones. */
    void extractLastFrameAndDrop(ByteBuffer frameDst) throws InterruptedException;

    void dropFrame();

    int getLosslessFrameCountAvailable();
}

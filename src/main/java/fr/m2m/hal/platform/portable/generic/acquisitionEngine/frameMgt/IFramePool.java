package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import java.nio.ByteBuffer;

/**
 * A FIFO of frames between two stages of the acquisition engine; frames are pool frames (see
 * IFrameGeneratorPool).
 */
public interface IFramePool {

    int size();

    /** Forgets the queued frames (they are not given back to the generator pool). */
    void clear();

    void pushFrame(ByteBuffer frame);

    /** Removes the oldest frame; null when empty. */
    ByteBuffer popFrame();

    /** Removes the oldest frame, waiting up to timeoutMs; null when still empty. */
    ByteBuffer popFrame(long timeoutMs) throws InterruptedException;

    /** The newest frame, left in the FIFO; null when empty. */
    ByteBuffer peekLastFrame();
}

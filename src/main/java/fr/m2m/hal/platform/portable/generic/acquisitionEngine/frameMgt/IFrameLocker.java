package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import java.nio.ByteBuffer;

/**
 * Hands the newest frame from a producer thread to a reader; older frames go back to the pool.
 */
public interface IFrameLocker {

    /** Keeps frame, giving back the one not read yet. */
    void put(ByteBuffer frame);

    /** Takes the frame kept; null when none. The caller owns it. */
    ByteBuffer get();

    boolean isEmpty();

    /** Gives back the frame kept. */
    void clear();
}

package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import java.nio.ByteBuffer;

/**
 * A frame slot shared between threads: a reader brackets getFrame() with lockFrame() and
 * unlockFrame() so the frame is not replaced meanwhile.
 */
public interface IConcurrentFrame {

    ByteBuffer getFrame();

    /**
     * Holds frame; mustBeReleased tells whether this slot owns it (gives it back to the generator
     * pool when it is replaced or released). The frame held before is given back when it was owned
     * and is not the new one.
     */
    void setFrame(ByteBuffer frame, boolean mustBeReleased);

    /** Gives back the frame held when owned, and holds none. */
    void releaseFrame();

    void lockFrame();

    void unlockFrame();
}

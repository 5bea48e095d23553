/*
 * A single-slot mailbox: put keeps only the newest frame and returns the unread one to the
 * generator pool. get empties the slot and hands ownership to the caller. Every method is
 * synchronized, so a frame cannot be both replaced and taken.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import java.nio.ByteBuffer;

public class FrameLocker implements IFrameLocker {

    private final IFrameGeneratorPool frameGeneratorPool;
    private ByteBuffer frame;

    public FrameLocker(IFrameGeneratorPool frameGeneratorPool) {
        this.frameGeneratorPool = frameGeneratorPool;
    }

    @Override
    public synchronized void put(ByteBuffer newFrame) {
        if (frame != null) {
            frameGeneratorPool.setFrameAsAvailable(frame);
        }
        frame = newFrame;
    }

    @Override
    public synchronized ByteBuffer get() {
        final ByteBuffer result = frame;
        frame = null;
        return result;
    }

    @Override
    public synchronized boolean isEmpty() {
        return frame == null;
    }

    @Override
    public synchronized void clear() {
        // put(null) gives back the kept frame and leaves the slot empty.
        put(null);
    }
}

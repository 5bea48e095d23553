/*
 * Holds one generator-pool buffer together with a flag saying whether this holder must give it
 * back. setFrame and releaseFrame return an owned buffer to the pool, while the two moveFrameTo
 * methods pass the buffer on and clear both fields without returning it.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Frame implements IFrameEx {

    private final IFrameGeneratorPool frameGeneratorPool;
    private ByteBuffer frame;
    private boolean mustBeReleased;

    public Frame(IFrameGeneratorPool frameGeneratorPool) {
        this.frameGeneratorPool = frameGeneratorPool;
    }

    @Override
    public ByteBuffer getFrame() {
        return frame;
    }

    @Override
    public void setFrame(ByteBuffer newFrame, boolean mustBeReleased) {
        if (newFrame == frame) {
            // Setting the same buffer again never drops an ownership already held.
            this.mustBeReleased |= mustBeReleased;
            return;
        }
        releaseFrame();
        frame = newFrame;
        this.mustBeReleased = mustBeReleased;
    }

    @Override
    public void moveFrameTo(IConcurrentFrame dst) {
        // Ownership travels with the buffer, so the destination slot gives it back later and this
        // holder does not.
        dst.setFrame(frame, mustBeReleased);
        frame = null;
        mustBeReleased = false;
    }

    @Override
    public void moveFrameTo(IFramePool dst) {
        // The FIFO takes the buffer, so the flag is dropped rather than honoured.
        dst.pushFrame(frame);
        frame = null;
        mustBeReleased = false;
    }

    @Override
    public void releaseFrame() {
        if (frame != null && mustBeReleased) {
            frameGeneratorPool.setFrameAsAvailable(frame);
        }
        frame = null;
        mustBeReleased = false;
    }

    @Override
    public ByteBuffer getBufferView(long address, int size) {
        // Working on a duplicate leaves the frame's own indexes alone. The limit is set before the
        // position so the position never exceeds the limit. Duplicate and slice both come back
        // big-endian, hence the order call. Example: address 16, size 8 gives bytes 16 to 23 at
        // positions 0 to 7.
        final ByteBuffer view = frame.duplicate();
        view.limit((int) address + size).position((int) address);
        return view.slice().order(ByteOrder.LITTLE_ENDIAN);
    }
}

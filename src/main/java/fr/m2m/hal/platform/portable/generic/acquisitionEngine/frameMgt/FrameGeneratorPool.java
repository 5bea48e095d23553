package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HALOutOfMemoryException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HealthMonitor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Frames in circulation (handed out or free for reuse) never exceed the HealthMonitor's frame
 * budget. A frame of an older size, or one handed out before clear(), is dropped when given back;
 * while the pool owns more frames than a lowered budget, free frames are dropped too.
 */
public class FrameGeneratorPool implements IFrameGeneratorPool {

    private final HealthMonitor healthMonitor;
    private final Set<ByteBuffer> owned = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ArrayDeque<ByteBuffer> available = new ArrayDeque<>();
    private int frameSize;

    public FrameGeneratorPool(HealthMonitor healthMonitor) {
        this.healthMonitor = healthMonitor;
    }

    @Override
    public synchronized ByteBuffer getNewFrame() throws HALOutOfMemoryException {
        ByteBuffer frame = available.pollFirst();
        while (frame != null && owned.size() > healthMonitor.getMaxFrameCount()) {
            owned.remove(frame);
            frame = available.pollFirst();
        }
        if (frame == null) {
            if (owned.size() >= healthMonitor.getMaxFrameCount()) {
                throw new HALOutOfMemoryException("FIFO frame budget reached (" + owned.size() + " frames)");
            }
            frame = ByteBuffer.allocateDirect(frameSize).order(ByteOrder.LITTLE_ENDIAN);
            owned.add(frame);
        }
        frame.clear();
        return frame;
    }

    @Override
    public synchronized void setFrameAsAvailable(ByteBuffer frame) {
        if (!owned.contains(frame)) {
            return;
        }
        if (frame.capacity() == frameSize && owned.size() <= healthMonitor.getMaxFrameCount()) {
            available.addLast(frame);
        } else {
            owned.remove(frame);
        }
    }

    @Override
    public synchronized void initializeFrameSize(int frameSize) {
        if (frameSize != this.frameSize) {
            for (ByteBuffer frame : available) {
                owned.remove(frame);
            }
            available.clear();
            this.frameSize = frameSize;
        }
    }

    @Override
    public synchronized void clear() {
        owned.clear();
        available.clear();
    }
}

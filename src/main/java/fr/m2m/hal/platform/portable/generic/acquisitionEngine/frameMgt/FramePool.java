/*
 * An unbounded, thread-safe FIFO built on LinkedBlockingDeque: frames are added at the tail and
 * taken from the head, while peekLastFrame reads the tail. Only the timed pop blocks, up to the
 * given wait.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class FramePool implements IFramePool {

    private final LinkedBlockingDeque<ByteBuffer> frames = new LinkedBlockingDeque<>();

    @Override
    public int size() {
        return frames.size();
    }

    @Override
    public void clear() {
        frames.clear();
    }

    @Override
    public void pushFrame(ByteBuffer frame) {
        // Never blocks, because the deque is unbounded; a null frame throws NullPointerException.
        frames.addLast(frame);
    }

    @Override
    public ByteBuffer popFrame() {
        return frames.pollFirst();
    }

    @Override
    public ByteBuffer popFrame(long timeoutMs) throws InterruptedException {
        // Throws InterruptedException if the waiting thread is interrupted.
        return frames.pollFirst(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public ByteBuffer peekLastFrame() {
        return frames.peekLast();
    }
}

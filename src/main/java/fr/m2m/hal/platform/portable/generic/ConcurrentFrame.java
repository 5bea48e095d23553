package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IConcurrentFrame;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A frame slot whose replacement waits while a reader holds its lock; the lock is reentrant, so
 * the reader's own thread may still replace it.
 */
public class ConcurrentFrame implements IConcurrentFrame {
	private final IFrameGeneratorPool frameGeneratorPool;
	private final ReentrantLock lock = new ReentrantLock();
	private ByteBuffer frame;
	private boolean mustBeReleased;

	public ConcurrentFrame(IFrameGeneratorPool frameGeneratorPool) {
		this.frameGeneratorPool = frameGeneratorPool;
	}

	@Override
	public ByteBuffer getFrame() {
		return frame;
	}

	@Override
	public void setFrame(ByteBuffer newFrame, boolean mustBeReleased) {
		lock.lock();
		try {
			if (newFrame == frame) {
				this.mustBeReleased |= mustBeReleased;
				return;
			}
			releaseFrame();
			frame = newFrame;
			this.mustBeReleased = mustBeReleased;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void releaseFrame() {
		lock.lock();
		try {
			if (frame != null && mustBeReleased) {
				frameGeneratorPool.setFrameAsAvailable(frame);
			}
			frame = null;
			mustBeReleased = false;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void lockFrame() {
		lock.lock();
	}

	@Override
	public void unlockFrame() {
		lock.unlock();
	}
}

package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.Frame;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IConcurrentFrame;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A frame slot whose replacement waits while a reader holds its lock; the lock is reentrant, so
 * the reader's own thread may still replace it.
 */
public class ConcurrentFrame implements IConcurrentFrame {
	private final Frame slot;
	private final ReentrantLock lock = new ReentrantLock();

	public ConcurrentFrame(IFrameGeneratorPool frameGeneratorPool) {
		slot = new Frame(frameGeneratorPool);
	}

	@Override
	public ByteBuffer getFrame() {
		return slot.getFrame();
	}

	@Override
	public void setFrame(ByteBuffer newFrame, boolean mustBeReleased) {
		lock.lock();
		try {
			slot.setFrame(newFrame, mustBeReleased);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void releaseFrame() {
		lock.lock();
		try {
			slot.releaseFrame();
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

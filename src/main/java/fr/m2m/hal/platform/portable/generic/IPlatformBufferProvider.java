package fr.m2m.hal.platform.portable.generic;

import java.nio.ByteBuffer;

/**
 * Memory the unit can stream into (the lossless ring buffer).
 */
public interface IPlatformBufferProvider {
	/** A direct buffer, or null when the memory is not available. */
	ByteBuffer allocateBuffer(int capacity);

	void fillBuffer(ByteBuffer buffer, byte value);

	void releaseBuffer(ByteBuffer buffer);
}

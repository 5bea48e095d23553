package fr.m2m.hal;

import java.nio.ByteBuffer;

/**
 * A frame handed out by the acquisition engine.
 */
public interface IFrame {
	/**
	 * A little-endian view of size bytes at address, a byte offset from the frame start (the
	 * addresses of IFrameInfo).
	 */
	ByteBuffer getBufferView(long address, int size);
}

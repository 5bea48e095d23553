package fr.m2m.hal.access;

import java.io.Closeable;

/**
 * The frames of a recorded data entry, in file order.
 */
public interface IFrameAccess extends Closeable {
	int getFrameCount();

	int getFrameId(int index);
}

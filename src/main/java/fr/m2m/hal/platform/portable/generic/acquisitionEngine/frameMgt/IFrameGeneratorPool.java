package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HALOutOfMemoryException;

import java.nio.ByteBuffer;

/**
 * Hands out frame buffers of the current frame size and takes them back for reuse.
 */
public interface IFrameGeneratorPool {

    /** A little-endian frame, position 0, limit the frame size. */
    ByteBuffer getNewFrame() throws HALOutOfMemoryException;

    void setFrameAsAvailable(ByteBuffer frame);

    void initializeFrameSize(int frameSize);

    /** Forgets every frame handed out; frames given back afterwards are dropped. */
    void clear();
}

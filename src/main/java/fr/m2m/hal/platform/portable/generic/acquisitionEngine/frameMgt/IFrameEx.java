package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import fr.m2m.hal.IFrame;

import java.nio.ByteBuffer;

/**
 * The engine side of a frame handed to the application: which buffer it is and who owns it.
 */
public interface IFrameEx extends IFrame {

    ByteBuffer getFrame();

    /** Same rule as IConcurrentFrame.setFrame. */
    void setFrame(ByteBuffer frame, boolean mustBeReleased);

    /** Hands the frame and its ownership to dst; this holds none afterwards. */
    void moveFrameTo(IConcurrentFrame dst);

    /** Queues the frame in dst, which owns it from then on; this holds none afterwards. */
    void moveFrameTo(IFramePool dst);

    void releaseFrame();
}

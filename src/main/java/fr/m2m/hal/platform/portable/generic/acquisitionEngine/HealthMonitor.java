/*
 * Works out how many frames the engine's FIFOs may hold and logs the three FIFO levels when that
 * budget is reached. initialize sets the frame size the budget divides by and re-arms the log,
 * while setMaxFrameCount and resetMaxFrameCount switch a fixed budget on and off.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFramePool;

/**
 * Keeps the frame budget of the engine's FIFOs: the platform's FIFO memory divided by the frame
 * size of the current acquisition, unless setMaxFrameCount overrides it.
 */
public class HealthMonitor {

    private static final String FIFO_FULL_KEY = "[HM] FIFO frame budget reached";

    private final IFramePool unprocessed;
    private final IFramePool processed;
    private final IFramePool toWrite;
    private final IHCMSystem hcmSystem;
    private final IPlatformProperties properties;

    /**
     * Volatile because initialize and setMaxFrameCount write these fields on one thread, and
     * getMaxFrameCount reads them from engine threads such as the ring buffer extractor.
     */
    private volatile int frameSize;
    private volatile int maxFrameCountOverride;

    public HealthMonitor(IFramePool unprocessed, IFramePool processed, IFramePool toWrite, IHCMSystem hcmSystem,
            IPlatformProperties properties) {
        this.unprocessed = unprocessed;
        this.processed = processed;
        this.toWrite = toWrite;
        this.hcmSystem = hcmSystem;
        this.properties = properties;
    }

    public void initialize(int frameSize) {
        this.frameSize = frameSize;
        // Re-arms the one-time FIFO-full log for the new acquisition.
        LogSettings.resetCond(FIFO_FULL_KEY, false);
        LogSettings.printLn("[HM] frameSize=" + frameSize + " maxFrameCount=" + getMaxFrameCount());
    }

    /**
     * 0 before initialize, when no override is set.
     */
    public int getMaxFrameCount() {
        // Any positive override wins; a zero or negative count falls back to the computed budget.
        if (maxFrameCountOverride > 0) {
            return maxFrameCountOverride;
        }
        if (frameSize <= 0) {
            return 0;
        }
        // Example: 268435456 bytes of FIFO memory over 1048576-byte frames gives 256 frames; the
        // min keeps a very large quotient within the int range.
        return (int) Math.min(Integer.MAX_VALUE, properties.getFifoMemorySize() / frameSize);
    }

    public void setMaxFrameCount(int frameCount) {
        maxFrameCountOverride = frameCount;
    }

    public void resetMaxFrameCount() {
        maxFrameCountOverride = 0;
    }

    /**
     * Logs the FIFO levels, once until the next initialize.
     */
    public void reportFifoFull() {
        // Prefixed with the system name only when an hcmSystem was given, since a null one is
        // accepted.
        LogSettings.printLnCond(FIFO_FULL_KEY, (hcmSystem != null ? hcmSystem.getSystemName() + ": " : "")
                + "max=" + getMaxFrameCount() + " unprocessed=" + unprocessed.size() + " processed=" + processed.size()
                + " toWrite=" + toWrite.size());
    }
}

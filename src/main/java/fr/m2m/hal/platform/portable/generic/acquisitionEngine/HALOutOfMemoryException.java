package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

/**
 * The memory budget of the acquisition engine is exhausted (ring buffer allocation, or the FIFO
 * frame budget of HealthMonitor). Checked and outside the HALException family: callers recover
 * from it, not by reporting an error (a failed start stops the acquisition; during one, the frame
 * is waited for, passed on unprocessed or skipped).
 */
public class HALOutOfMemoryException extends Exception {

    public HALOutOfMemoryException() {
        super("Not enough memory for the acquisition engine");
    }

    public HALOutOfMemoryException(String message) {
        super(message);
    }
}

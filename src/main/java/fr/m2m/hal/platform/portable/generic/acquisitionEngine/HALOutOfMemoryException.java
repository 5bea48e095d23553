package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

/**
 * The memory budget of the acquisition engine is exhausted (ring buffer allocation, or the FIFO
 * frame budget of HealthMonitor). Checked and outside the HALException family: callers recover
 * from it by stopping the acquisition, not by reporting an error.
 */
public class HALOutOfMemoryException extends Exception {

    public HALOutOfMemoryException() {
        super("Not enough memory for the acquisition engine");
    }

    public HALOutOfMemoryException(String message) {
        super(message);
    }
}

/*
 * Checks that FrameGeneratorPool hands out frames only within its HealthMonitor's frame budget,
 * computed from the platform's FIFO memory size or set directly. Given-back frames are reused
 * until a new frame size is set.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FramePool;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Test;

public class HealthMonitorTest {

    /**
     * Fails unless getNewFrame throws HALOutOfMemoryException.
     */
    private static void assertRefused(FrameGeneratorPool pool) {
        try {
            pool.getNewFrame();
            fail();
        } catch (HALOutOfMemoryException e) {
            // budget reached
        }
    }

    @Test
    public void framePoolKeepsToTheFifoBudget() throws Exception {
        final PlatformGekkoGenericProperties properties = new PlatformGekkoGenericProperties();
        properties.load(new File("src/main/hal/Gen2/platform.properties"));
        final HealthMonitor health = new HealthMonitor(new FramePool(), new FramePool(), new FramePool(), null, properties);
        final FrameGeneratorPool pool = new FrameGeneratorPool(health);
        pool.initializeFrameSize(1024);
        // Before health.initialize no frame is handed out.
        assertRefused(pool);

        health.initialize(1 << 20);
        // Initialized with 1 << 20, the budget is the FIFO memory size shifted right by 20.
        assertEquals(properties.getFifoMemorySize() >> 20, health.getMaxFrameCount());
        health.setMaxFrameCount(2);
        final ByteBuffer a = pool.getNewFrame();
        final ByteBuffer b = pool.getNewFrame();
        // a and b use up the budget of two.
        assertRefused(pool);

        // Given back, reused.
        pool.setFrameAsAvailable(a);
        assertSame(a, pool.getNewFrame());
        assertRefused(pool);

        // A new frame size drops the free frame and the one given back later.
        pool.setFrameAsAvailable(a);
        pool.initializeFrameSize(2048);
        pool.setFrameAsAvailable(b);
        assertNotSame(a, pool.getNewFrame());
        // A new frame is allocated at the new 2048-byte size.
        assertEquals(2048, pool.getNewFrame().capacity());
        assertRefused(pool);

        health.resetMaxFrameCount();
        // After the reset a third frame is handed out again.
        pool.getNewFrame();
    }
}

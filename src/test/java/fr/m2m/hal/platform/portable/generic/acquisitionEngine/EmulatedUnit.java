package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import static fr.m2m.hal.access.frame.IFrameCharacteristics.*;

import fr.m2m.hal.platform.portable.generic.IPlatformBufferProvider;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The emulated unit on firmware slot 0 with settings whose block table ({type, salvo, data, shots,
 * offset, size}) gives a trigger, salvo 0 gate 0 signal and peak (2 shots), salvo 1 peak echo.
 */
public final class EmulatedUnit {
    public static final int FRAME_SIZE = 64 * 1024;
    public static final int FRAME_VERSION = 3;
    public static final int[][] BLOCKS = {{BLOCK_TRIGGER, 0, 0, 1, 116, 24}, {BLOCK_SIGNAL, 0, 0, 2, 140, 256},
            {BLOCK_PEAK, 0, 0, 2, 396, 16}, {BLOCK_PEAK_ECHO, 1, 0, 3, 412, 24}};

    public static final IPlatformBufferProvider BUFFERS = new IPlatformBufferProvider() {
        public ByteBuffer allocateBuffer(int capacity) {
            return NativeMethods.BufferAllocate(capacity, false);
        }

        public void fillBuffer(ByteBuffer buffer, byte value) {
            NativeMethods.fillBuffer(buffer, value);
        }

        public void releaseBuffer(ByteBuffer buffer) {
            NativeMethods.BufferRelease(buffer);
        }
    };

    public static IDataProvider open(short majorId, short minorId) {
        final IDataProvider dp = new DataProviderAPI(null);
        dp.openSession(IDataProvider.FwGroup.Applicative, 0);
        // Settings header group (ids, frame_size, block_qty) then the 64-entry block group.
        final ByteBuffer settings = ByteBuffer.allocateDirect(12 + 64 * 24).order(ByteOrder.nativeOrder());
        settings.putInt(majorId & 0xFFFF | minorId << 16).putInt(FRAME_SIZE).putInt(BLOCKS.length);
        for (int[] block : BLOCKS) {
            for (int word : block) {
                settings.putInt(word);
            }
        }
        dp.updateSettings(settings, 0, settings.capacity(), null, 0, 0);
        return dp;
    }
}

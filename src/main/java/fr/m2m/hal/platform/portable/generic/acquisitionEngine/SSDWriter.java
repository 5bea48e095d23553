/*
 * Copies queued frames into an 8 MiB staging buffer on a background thread and writes that buffer
 * to the recording file when a frame no longer fits or when the FIFO stays empty for one poll
 * period. Each popped frame goes back to the generator pool once write returns. The expected call
 * order is open, start, stop, close, then saveAcquisitionFileTo or deleteAcquisitionFile. After
 * ssdFull is set, frames are still popped and returned, so the FIFO keeps draining with nothing
 * written.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.IPlatformBufferProvider;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFramePool;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Writes the frames of the to-write FIFO, whole and in order, to the recording file, through a
 * staging buffer from the platform. Once the disk is full (less than DISK_FREE_MIN left, or a write
 * fails) frames are given back unwritten and isSSDFull() tells it.
 */
public class SSDWriter {

    /**
     * A frame larger than this never goes through staging; write hands it straight to writeToDisk.
     */
    private static final int STAGING_SIZE = 8 * 1024 * 1024;
    /**
     * Margin kept free on the file's volume: a full 8 MiB staging flush needs at least 72 MiB
     * usable space.
     */
    private static final long DISK_FREE_MIN = 64L * 1024 * 1024;
    /**
     * Twenty empty milliseconds trigger a flush, so staged bytes reach the file during idle gaps
     * and the loop re-reads running.
     */
    private static final long POLL_TIMEOUT_MS = 20;

    private final IFramePool toWrite;
    private final IFrameGeneratorPool frameGeneratorPool;
    private final IPlatformBufferProvider bufferProvider;

    /**
     * Kept after close so the recording can be moved or deleted; set to null once that is done.
     */
    private File file;
    private FileChannel channel;
    private ByteBuffer staging;
    private Thread thread;
    /**
     * Written by the caller's thread and read by the writer thread, hence volatile; ssdFull is the
     * reverse case.
     */
    private volatile boolean running;
    private volatile boolean ssdFull;

    public SSDWriter(IFramePool toWrite, IFrameGeneratorPool frameGeneratorPool, IPlatformBufferProvider bufferProvider) {
        this.toWrite = toWrite;
        this.frameGeneratorPool = frameGeneratorPool;
        this.bufferProvider = bufferProvider;
    }

    /**
     * The buffer is allocated first and given back if the file cannot be opened, so a failed open
     * holds nothing; an existing file is truncated.
     */
    public void open(File recordingFile) {
        staging = bufferProvider.allocateBuffer(STAGING_SIZE);
        if (staging == null) {
            throw new HALInternalException("Can not allocate the recording buffer");
        }
        try {
            channel = FileChannel.open(recordingFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (final IOException e) {
            bufferProvider.releaseBuffer(staging);
            staging = null;
            throw new HALInternalException("Can not open recording file <" + recordingFile + ">", e);
        }
        // Staging starts at position 0 with limit equal to capacity, whatever state the provider
        // left the buffer in.
        staging.clear();
        file = recordingFile;
        ssdFull = false;
    }

    /**
     * stop() writes the frames still queued before the thread ends.
     */
    public void start() {
        running = true;
        thread = new Thread(this::run, "Capture HALPP - SSD writer");
        thread.start();
    }

    private void run() {
        try {
            // The size test keeps the loop going after running drops, until the FIFO is empty.
            while (running || toWrite.size() > 0) {
                final ByteBuffer frame = toWrite.popFrame(POLL_TIMEOUT_MS);
                if (frame == null) {
                    flush();
                } else {
                    // The duplicate with clear spans the frame's whole capacity, so the full frame
                    // is copied whatever position or limit the producer left; the pool buffer's
                    // own indexes stay untouched.
                    write(frame.duplicate().clear());
                    frameGeneratorPool.setFrameAsAvailable(frame);
                }
            }
            // Writes the last partly filled staging buffer.
            flush();
        } catch (final InterruptedException e) {
            LogSettings.printLn("SSD writer Thread interrupted.");
        }
    }

    /**
     * Example: with 7 MiB staged and a 2 MiB frame, the 7 MiB are flushed, then the frame is
     * copied; a 10 MiB frame triggers a flush, then goes straight to disk.
     */
    private void write(ByteBuffer frame) {
        if (frame.remaining() > staging.remaining()) {
            flush();
        }
        if (frame.remaining() <= staging.remaining()) {
            staging.put(frame);
        } else {
            writeToDisk(frame);
        }
    }

    /**
     * Flip exposes the staged bytes; clear runs even when writeToDisk skips them, so staging is
     * emptied either way.
     */
    private void flush() {
        staging.flip();
        writeToDisk(staging);
        staging.clear();
    }

    /**
     * Any IOException, whether from the space check or from the write, sets ssdFull; from then on
     * every call returns at once. Bytes written before a failure stay in the file.
     */
    private void writeToDisk(ByteBuffer data) {
        if (ssdFull || !data.hasRemaining()) {
            return;
        }
        try {
            if (file.getAbsoluteFile().getParentFile().getUsableSpace() < DISK_FREE_MIN + data.remaining()) {
                throw new IOException("less than " + DISK_FREE_MIN + " bytes would be left");
            }
            // FileChannel.write may write fewer bytes than remain, hence the loop.
            while (data.hasRemaining()) {
                channel.write(data);
            }
        } catch (final IOException e) {
            LogSettings.printLn("[SSD] Disk full, recording stopped: " + e.getMessage());
            ssdFull = true;
        }
    }

    /**
     * join waits until the writer thread has drained the FIFO; a second call does nothing because
     * thread is null. An interrupt of the caller is rethrown unchecked.
     */
    public void stop() {
        if (thread != null) {
            running = false;
            try {
                thread.join();
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
            thread = null;
        }
    }

    /**
     * The file stays, for saveAcquisitionFileTo or deleteAcquisitionFile.
     */
    public void close() {
        // Must follow stop, because the writer thread uses the channel and staging. The finally
        // block gives staging back even when closing fails.
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (final IOException e) {
            throw new HALInternalException("Fail to close recording file", e);
        } finally {
            channel = null;
            bufferProvider.releaseBuffer(staging);
            staging = null;
        }
    }

    public boolean isSSDFull() {
        return ssdFull;
    }

    public boolean acquisitionFileExists() {
        // Stays true after close, until the file is moved or deleted.
        return file != null && file.exists();
    }

    /**
     * Moves the closed recording file to dst; false when it cannot be moved.
     */
    public boolean saveAcquisitionFileTo(File dst) {
        try {
            // Files.move with no options fails when dst already exists; on failure file is kept,
            // so deleteAcquisitionFile still works.
            Files.move(file.toPath(), dst.toPath());
        } catch (final IOException e) {
            LogSettings.printLn("Fail to save recording to <" + dst + ">", e);
            return false;
        }
        file = null;
        return true;
    }

    /**
     * True when no recording file is left.
     */
    public boolean deleteAcquisitionFile() {
        // Also succeeds when no file was recorded or it is already gone.
        if (file != null && file.exists() && !file.delete()) {
            return false;
        }
        file = null;
        return true;
    }
}

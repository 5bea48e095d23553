/*
 * Holds a fixed ring of whole frames that a data provider fills as a lossless stream, and hands
 * those frames to consumers one at a time. initialize() sizes and allocates the ring and start()
 * begins the provider's stream. Extract and drop calls move a read offset forward and report the
 * consumed bytes back to the provider, which answers with how many bytes are ready. stop() ends
 * the stream and must come before release() or clear(). One reentrant lock serialises extraction
 * and dropping over the shared read offset, available count and cached frame description.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.access.CaptureFrameExtractorFactory;
import fr.m2m.hal.access.CaptureFrameInfo;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.portable.generic.IPlatformBufferProvider;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.ReentrantLock;

/**
 * - Doesn't grow
 * - Interface similar than a FIFO but indeed, it's a ring buffer
 */
public class RingBuffer implements IRingBuffer{

    //--- Constants
    private static final int LOSSLESS_STREAM_BUFFER_SIZE_MAX = 128 * 1024 * 1024;

    //--- DI
    private final IDataProvider dataProvider;
    /**
     * Allocates, fills and releases the ring's memory; the same buffer is passed to
     * dataProvider.beginStream as the stream target.
     */
    private final IPlatformBufferProvider platformBufferProvider;
    /**
     * Passed to CaptureFrameInfo when the frame description is built on the first extraction.
     */
    private final IGeneralPlatformProperties platformProperties;

    //--- Lossless stream Ring | FIFO
    private ByteBuffer losslessStreamBuffer; //TODO use a RingBuffer with [rdIndex,wrIndex] design and a configurable [MaxCapacity,OverflowStrategy]

    //--- Lossless configuration
    private int losslessFrameSize;
    private int losslessFrameId; //TODO to drop
    /**
     * Built from the first frame extracted after initialize() or clear(), and null until then.
     */
    private IFrameInfo losslessFrameInfo; //TODO to drop
    private IFrameExtractor losslessFrameExtractor; //Can be cached
    /**
     * Firmware frame version given to FrameCharacterizer when the first frame is characterised.
     */
    private int fwFrameVersion;

    //--- Status
    private int losslessFrameCountAvailable;
    /**
     * Set only after beginStream succeeds and cleared by a successful stop(); while true,
     * release() and clear() refuse to run and the available count comes from the provider instead
     * of being decremented locally.
     */
    private boolean started = false;
    /**
     * Reentrant, so extractFrame and extractLastFrameAndDrop can hold it and still enter
     * extractFrame_internal, which locks again.
     */
    private final ReentrantLock lock = new ReentrantLock();


    //--- ctor
    public RingBuffer(IDataProvider dataProvider, final IPlatformBufferProvider platformBufferProvider, final PerformanceData performanceData, final IGeneralPlatformProperties platformProperties) {

        this.dataProvider = dataProvider;
        this.platformBufferProvider = platformBufferProvider;
        this.performanceData = performanceData;
        this.platformProperties = platformProperties;

    }

    /**
     * Sets the frame size, forgets any cached frame description and count, and allocates the
     * largest whole number of frames that fits in 128 MiB.
     */
    public void initialize(final int frameSize, final int fwFrameVersion) throws HALOutOfMemoryException {

        losslessFrameSize = frameSize;
        this.fwFrameVersion = fwFrameVersion;
        losslessFrameInfo = null;
        losslessFrameExtractor = null;
        losslessFrameCountAvailable = 0;

        // Allocate lossless frames stream
        final int bufferSize = (LOSSLESS_STREAM_BUFFER_SIZE_MAX / losslessFrameSize) * losslessFrameSize;
        // The size is rounded down to whole frames so the read offset always wraps on a frame
        // boundary: for a 3000-byte frame, 134217728 / 3000 = 44739 frames, giving 134217000
        // bytes. It is zero only when one frame is larger than 128 MiB.
        if (bufferSize == 0) {
            throw new HALException("Frame size too big. Can not allocate lossless stream buffer !");
        }

        losslessStreamBuffer = platformBufferProvider.allocateBuffer(bufferSize);
        if (losslessStreamBuffer == null) {
            LogSettings.printLn("[MEM] Ring buffer can not be initialized; Not enougth memory available.");
            throw new HALOutOfMemoryException();
        }
        // Multi-byte values in the ring are read little-endian.
        losslessStreamBuffer.order(ByteOrder.LITTLE_ENDIAN);
        platformBufferProvider.fillBuffer(losslessStreamBuffer, (byte)0xFF); // Debug
        totalFrameCount      = 0;
        tLastPrint           = 0;

        // The stream is not begun here, so start() must follow before the provider delivers
        // frames.
        started = false;
        LogSettings.printLn("[RB] losslessFrameSize="+losslessFrameSize+" bufferSize="+bufferSize + "  getFrameCountMax="+getFrameCountMax());
    }

    public int getFrameCountMax() {

        // The division is exact because the capacity is a multiple of the frame size, e.g.
        // 134217000 / 3000 = 44739.
        return losslessStreamBuffer.capacity() / losslessFrameSize;
    }

    @Override
    public boolean isInitialized() {

        // True from initialize() until release() sets the frame size back to 0.
        return (losslessFrameSize > 0);
    }

    /**
     * Requires stop() first. It returns the ring to the provider and zeroes the size, offset and
     * count, so isInitialized() becomes false and initialize() is needed again.
     */
    public void release() {

        if (started) {
            throw new HALException("Must be stopped before release");
        }

        if (losslessStreamBuffer!=null) {
            platformBufferProvider.releaseBuffer(losslessStreamBuffer);
        }

        losslessStreamBuffer = null;
        losslessStreamBufferReadOffset = 0;
        losslessFrameSize = 0;
        losslessFrameCountAvailable = 0;
        performanceData.clear();

        LogSettings.printLn("[RB] Released");
    }

    /**
     * Forgets the available frames and the cached frame description, so the next extraction
     * characterises a frame again; the read offset is left where it is.
     */
    public void clear() {

        if (started) {
            throw new HALException("Must be stopped before clear");
        }

        losslessFrameCountAvailable = 0;
        losslessFrameInfo = null;
        losslessFrameExtractor = null;
        performanceData.clear();

        LogSettings.printLn("[RB] Cleared");
    }

    public void recover() {
        LogSettings.printLn("[RingBuffer]: Lossless stream error; try to recover...");
        // Ending may fail when no stream runs (a stopped ring); the restart below decides.
        dataProvider.endStream();
        // The read offset and the available count restart at 0 together with the restarted stream,
        // so reading resumes at the buffer start.
        losslessStreamBufferReadOffset = 0;
        losslessFrameCountAvailable = 0;
        // A stream that does not restart leaves the ring stopped, as a failed start() does.
        if (!dataProvider.beginStream(losslessStreamBuffer)) {
            started = false;
            throw new HALException("Fail to start lossless stream !");
        }

        performanceData.clear();
        LogSettings.printLn("[RB] Recovered");
    }

    /**
     * Counters for the current two-second measurement window; a tLastPrint of 0 means the window
     * starts on the next extraction.
     */
    private long totalFrameCount        = 0;
    private long totalFrameDroppedCount = 0;
    private long tLastPrint             = 0; //ns
    private final PerformanceData performanceData;

    @Override
    public void extractLastFrameAndDrop(ByteBuffer frameDst) throws InterruptedException {

        try {
            lock.lockInterruptibly();

            if (tLastPrint==0) {
                tLastPrint = System.nanoTime();
            }

            // The return value is the number of older frames skipped to reach the newest one.
            totalFrameDroppedCount += extractFrame_internal(frameDst, true);
            totalFrameCount++;

            //TODO use context Ticker
            long deltaT = System.nanoTime() - tLastPrint;
            // Every two seconds the window's frame count, dropped count and frame size go to
            // performanceData, and the window restarts on the next call.
            if (deltaT >= 2_000_000_000L) {
                performanceData.updateFwStream(totalFrameCount, totalFrameDroppedCount, losslessFrameSize, deltaT);

                tLastPrint = 0;
                totalFrameCount = 0;
                totalFrameDroppedCount = 0;
            }

        } finally {
            // lockInterruptibly may throw before the lock is taken, so it is released only when
            // held.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    @Override
    public void extractFrame(ByteBuffer frameDst) throws InterruptedException {

        try {
            lock.lockInterruptibly();

            if (tLastPrint==0) {
                tLastPrint = System.nanoTime();
            }

            extractFrame_internal(frameDst, false);
            totalFrameCount++;

            //TODO use context Ticker
            long deltaT = System.nanoTime() - tLastPrint;
            if (deltaT >= 2_000_000_000L) {
                // Plain extraction never skips frames, so the dropped count is reported as 0.
                performanceData.updateFwStream(totalFrameCount, 0L, losslessFrameSize, deltaT);

                tLastPrint = 0;
                totalFrameCount = 0;
            }

        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }


    @Override
    public void dropFrame() {

        if (!isInitialized()) {
            throw new HALException("Fail to drop frame from Ringbuffer : Ringbuffer not initialized");
        }

        // Dropping when no frame is available does nothing. It waits for an extraction in progress.
        lock.lock();
        try {
            if (losslessFrameCountAvailable > 0) {
                // Update stream
                losslessStreamBufferReadOffset += losslessFrameSize;
                losslessStreamBufferReadOffset %= losslessStreamBuffer.capacity();
                updateLossLessFrameCountAvailable(1);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * While streaming, the consumed bytes are reported to the provider, and its reply is the
     * number of bytes now ready. Integer division keeps only whole frames: 7000 bytes with
     * 3000-byte frames gives 2. A negative reply is an error. When stopped, the count just falls
     * by the frames consumed.
     */
    private void updateLossLessFrameCountAvailable(final int frameConsummedCount) {

        if (isStarted()) {
            final int producedBytes = dataProvider.updateStream(frameConsummedCount * losslessFrameSize);
            if (producedBytes < 0) {
                throw new HALException("Fail to update lossless stream !");
            }
            losslessFrameCountAvailable = producedBytes / losslessFrameSize;
        } else {
            losslessFrameCountAvailable -= frameConsummedCount;
        }
    }


    /**
     * Read once when the class loads. When enabled, every extracted frame is also written to a
     * file, either one numbered file per frame or a single file overwritten each time.
     */
    private static final boolean exportAllFrame = Boolean.parseBoolean(System.getProperty("hal.platformPortable.RingBuffer.exportAllFrame.enable", "false"));
    private static final boolean useSameFile    = Boolean.parseBoolean(System.getProperty("hal.platformPortable.RingBuffer.exportAllFrame.useSameFile", "false"));
    private long exportFrameId = 0;

    /**
     * Byte offset of the next frame to read; it stays a multiple of the frame size and below the
     * capacity.
     */
    private int losslessStreamBufferReadOffset; //TODO rdIndex;

    /**
     * Blocks until at least one frame is ready, copies one frame into frameDst and advances past
     * it. It returns the number of frames skipped.
     */
    public int extractFrame_internal(final ByteBuffer frameDst, final boolean lastAndDrop) throws InterruptedException {

        int dropCount = 0;

        try {
            lock.lockInterruptibly();

            if (!isInitialized()) {
                throw new HALException("Fail to extract frame from Ringbuffer : Ringbuffer not initialized");
            }

            // Polls the provider every millisecond while holding the lock; an interrupt during the
            // sleep ends the wait with InterruptedException.
            while (losslessFrameCountAvailable == 0) {
                updateLossLessFrameCountAvailable(0);
                if (losslessFrameCountAvailable == 0) {
                    Thread.sleep(1);
                }
            }

            int frameConsumed = 0;
            // Skips all but the newest frame: with 5 available, the offset moves 4 frames and the
            // 5th is copied. Then 5 frames are reported consumed and 4 is returned.
            if (lastAndDrop && losslessFrameCountAvailable > 1) {
                losslessStreamBufferReadOffset += (losslessFrameCountAvailable-1) * losslessFrameSize; //TODO rdIndex;
                losslessStreamBufferReadOffset %= losslessStreamBuffer.capacity();
                frameConsumed = losslessFrameCountAvailable - 1;
                dropCount = frameConsumed;
            }

            losslessStreamBuffer.position(losslessStreamBufferReadOffset);
            // Only the first extraction after initialize() or clear() characterises a frame; mark
            // and reset return the position to the read offset whether characterisation succeeds
            // or fails.
            if (losslessFrameInfo == null || losslessFrameExtractor == null) {
                losslessStreamBuffer.mark();

                //TODO direct call FrameCharacterizer#getFwFrameVersion
                //TODO create CaptureFrameExtractor (frameVersion / roiPayloadInfo); then call CaptureFrameExtractor#getFrameInfoList()[FrameType.ROI_STANDARD]
                //TODO direct call CaptureFrameExtractorFactory#create


                IFrameCharacteristics frameCharacteristics;
                try {
                    frameCharacteristics = FrameCharacterizer.characterizeFrame(losslessStreamBuffer, fwFrameVersion);
                    losslessStreamBuffer.reset();
                } catch (final Throwable t) {
                    // On failure the ring is written to a file under the GEK_APP_HOME log
                    // directory and the error is rethrown.
                    losslessStreamBuffer.reset();
                    final File bbFile = new File(System.getenv("GEK_APP_HOME") + "/log/runtime", "losslessStreamBuffer.bin");
                    ByteBufferTools.writeToFile(bbFile, losslessStreamBuffer, false);
                    LogSettings.printLn("Write bad frame <" + bbFile.getAbsolutePath() + ">");
                    throw t;
                }

                losslessFrameInfo = new CaptureFrameInfo(frameCharacteristics, platformProperties);
                losslessFrameExtractor = new CaptureFrameExtractorFactory(frameCharacteristics).create();
            }

            // Extract frame
            final ByteBuffer frame = losslessStreamBuffer.duplicate();
            frame.limit(frame.position() + losslessFrameSize);

            // frameDst needs room for one frame from its position; mark and reset put its position
            // back so the caller reads the frame from its start.
            frameDst.mark();
            frameDst.put(frame);
            frameDst.reset();

            // Debug purpose
            if (exportAllFrame) {
                exportFrameId++;
                final File bbFile = new File(System.getenv("GEK_APP_HOME") + "/log/runtime", "RingBuffer_Frame" + (useSameFile ? "_cur" : "#" + exportFrameId) + ".bin");
                ByteBufferTools.writeToFile(bbFile, frameDst, false);
                // Reset again so frameDst's position is back at the frame start after the export.
                frameDst.reset();
            }

            // Update stream
            losslessStreamBufferReadOffset += losslessFrameSize; //TODO rdIndex;
            // Wraps at capacity: in a 4-frame ring, an offset of 3 frames plus one frame is 4
            // frames, which wraps to 0.
            losslessStreamBufferReadOffset %= losslessStreamBuffer.capacity();
            frameConsumed++;
            updateLossLessFrameCountAvailable(frameConsumed);

        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        return dropCount;
    }

    /**
     * Reading restarts at the ring start. started is set only after beginStream succeeds, so a
     * failed start can be retried.
     */
    public void start() {

        if (started) {
           throw new HALException("Fail to start Ringbuffer : already started");
        }

        losslessStreamBufferReadOffset = 0;
        losslessFrameCountAvailable = 0;

        // Start lossless stream
        if (!dataProvider.beginStream(losslessStreamBuffer)) {
            throw new HALException("Fail to start lossless stream !");
        }

        started = true;
    }

    /**
     * Does nothing when not started; if endStream fails, started stays true.
     */
    public void stop() {

        if (started) {
            // Stop lossless stream
            if (!dataProvider.endStream()) {
                throw new HALException("Fail to stop lossless stream !");
            }
            started = false;
        }
    }

    public void export(final File file) {

        ByteBufferTools.writeToFile(file, losslessStreamBuffer, false);
    }

    public int getLosslessFrameId() {

        return losslessFrameId;
    }

    public IFrameInfo getLosslessFrameInfo() {

        return losslessFrameInfo;
    }

    public IFrameExtractor getLosslessFrameExtractor() {

        return losslessFrameExtractor;
    }

    @Override
    public int getLosslessFrameCountAvailable() {

        // Read without taking the lock, so the value can change right after it is returned.
        return losslessFrameCountAvailable;
    }

    public boolean isStarted() {

        return started;
    }
}

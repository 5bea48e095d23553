package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.resources.IImpactDataEntry;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Recorded data entries: a data file is the recorded frames one after the other, each giving its
 * own size in its header (int at byte 4) and its id (int at byte 8). Only the data file is read or
 * written here; peaks entries are left as they are.
 */
public class PlatformGekkoGenericFrameServices {
	private static final int FRAME_HEADER_SIZE = 20;

	/** Offset, size and id of a frame in a data file. */
	private static final class FrameEntry {
		final long offset;
		final int size;
		final int id;

		FrameEntry(long offset, int size, int id) {
			this.offset = offset;
			this.size = size;
			this.id = id;
		}
	}

	private static List<FrameEntry> indexFrames(FileChannel channel) throws IOException {
		List<FrameEntry> frames = new ArrayList<>();
		ByteBuffer header = ByteBuffer.allocate(FRAME_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		final long fileSize = channel.size();
		long offset = 0;
		while (offset < fileSize) {
			header.clear();
			while (header.hasRemaining() && channel.read(header, offset + header.position()) > 0) {
				// read the whole header
			}
			int size = header.getInt(4);
			if (header.hasRemaining() || size < FRAME_HEADER_SIZE || offset + size > fileSize) {
				throw new IOException("Invalid frame at byte " + offset + " (size " + size + ")");
			}
			frames.add(new FrameEntry(offset, size, header.getInt(8)));
			offset += size;
		}
		return frames;
	}

	/**
	 * The frame info and extractor come from the first frame; both are null for an entry without
	 * frames.
	 */
	public IFrameAccess openDataEntry(IImpactDataEntry impactDataEntry, IGeneralPlatformProperties platformProperties)
			throws IOException {
		final FileChannel channel = FileChannel.open(impactDataEntry.getDataEntry().toPath(), StandardOpenOption.READ);
		final List<FrameEntry> frames;
		try {
			frames = indexFrames(channel);
		} catch (IOException e) {
			channel.close();
			throw e;
		}
		return new IFrameAccess() {

			@Override
			public int getFrameCount() {
				return frames.size();
			}

			@Override
			public int getFrameId(int index) {
				return frames.get(index).id;
			}

			@Override
			public ByteBuffer getFrame(int index) {
				FrameEntry entry = frames.get(index);
				ByteBuffer frame = ByteBuffer.allocateDirect(entry.size).order(ByteOrder.LITTLE_ENDIAN);
				try {
					while (frame.hasRemaining() && channel.read(frame, entry.offset + frame.position()) > 0) {
						// read the whole frame
					}
				} catch (IOException e) {
					throw new HALException("Fail to read frame " + index + " of " + impactDataEntry.getDataEntry(), e);
				}
				frame.flip();
				return frame;
			}

			@Override
			public void close() throws IOException {
				channel.close();
			}
		};
	}

	/**
	 * Appends the frames of src whose id is in frameIds (every frame when null) to out. All frames
	 * written to one file must have the same size: frameSize[0] holds it, -1 until the first one.
	 */
	private static int copyFrames(File src, Set<Integer> frameIds, FileChannel out, int[] frameSize)
			throws IOException {
		int count = 0;
		try (FileChannel in = FileChannel.open(src.toPath(), StandardOpenOption.READ)) {
			for (FrameEntry frame : indexFrames(in)) {
				if (frameIds != null && !frameIds.contains(frame.id)) {
					continue;
				}
				if (frameSize[0] != -1 && frameSize[0] != frame.size) {
					throw new HALInvalidValueException("frame size",
							"frame " + frame.id + " of " + src + " has " + frame.size + " bytes, others " + frameSize[0]);
				}
				frameSize[0] = frame.size;
				long done = 0;
				while (done < frame.size) {
					done += in.transferTo(frame.offset + done, frame.size - done, out);
				}
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes the chosen frames of every input, in input order, to the data file of dstDataFile,
	 * which must not exist yet. On failure the partial destination file is deleted.
	 */
	public IHAL.IMergeResult mergeDataEntries(IImpactDataEntry dstDataFile, Iterable<IHAL.IMergeInput> mergeInput,
			IGeneralPlatformProperties platformProperties) throws IOException {
		final File dst = dstDataFile.getDataEntry();
		if (dst.exists()) {
			throw new HALException("Destination data entry already exists !");
		}
		int count = 0;
		int[] frameSize = { -1 };
		try (FileChannel out = FileChannel.open(dst.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
			for (IHAL.IMergeInput input : mergeInput) {
				count += copyFrames(input.getDataEntry().getDataEntry(), input.getFrameIds(), out, frameSize);
			}
		} catch (IOException | RuntimeException e) {
			dst.delete();
			throw e;
		}
		final int frameCount = count;
		return () -> frameCount;
	}

	/**
	 * Rewrites the entry's data file with only the frames whose id is in frameList, in file order.
	 * False, with the entry unchanged, when none of its frames is in the list.
	 */
	public boolean generateNewDataEntries(IImpactDataEntry impactDataEntry, Set<Integer> frameList,
			IGeneralPlatformProperties platformProperties) throws IOException {
		final File data = impactDataEntry.getDataEntry();
		final File generated = new File(data.getPath() + ".new");
		int count;
		try (FileChannel out = FileChannel.open(generated.toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
			count = copyFrames(data, frameList, out, new int[] { -1 });
		} catch (IOException | RuntimeException e) {
			generated.delete();
			throw e;
		}
		if (count == 0) {
			generated.delete();
			return false;
		}
		Files.move(generated.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
}

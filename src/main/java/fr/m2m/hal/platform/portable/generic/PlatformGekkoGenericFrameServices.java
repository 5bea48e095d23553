package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.exceptions.HALException;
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
	private record FrameEntry(long offset, int size, int id) {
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

	public IFrameAccess openDataEntry(IImpactDataEntry impactDataEntry, IGeneralPlatformProperties platformProperties)
			throws IOException {
		final List<FrameEntry> frames;
		try (FileChannel channel = FileChannel.open(impactDataEntry.getDataEntry().toPath(), StandardOpenOption.READ)) {
			frames = indexFrames(channel);
		}
		return new IFrameAccess() {

			@Override
			public int getFrameCount() {
				return frames.size();
			}

			@Override
			public int getFrameId(int index) {
				return frames.get(index).id();
			}

			@Override
			public void close() {
				// the data file was read when opened
			}
		};
	}

	/**
	 * Appends the frames of src whose id is in frameIds (every frame when null) to out.
	 */
	private static int copyFrames(File src, Set<Integer> frameIds, FileChannel out) throws IOException {
		int count = 0;
		try (FileChannel in = FileChannel.open(src.toPath(), StandardOpenOption.READ)) {
			for (FrameEntry frame : indexFrames(in)) {
				if (frameIds != null && !frameIds.contains(frame.id())) {
					continue;
				}
				long done = 0;
				while (done < frame.size()) {
					done += in.transferTo(frame.offset() + done, frame.size() - done, out);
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
		try (FileChannel out = FileChannel.open(dst.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
			for (IHAL.IMergeInput input : mergeInput) {
				copyFrames(input.getDataEntry().getDataEntry(), input.getFrameIds(), out);
			}
		} catch (IOException e) {
			dst.delete();
			throw e;
		}
		return new IHAL.IMergeResult() {
		};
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
			count = copyFrames(data, frameList, out);
		} catch (IOException e) {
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

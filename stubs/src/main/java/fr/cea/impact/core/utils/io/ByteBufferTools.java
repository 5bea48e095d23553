// Stand-in for the host application's core library (fr.cea.impact.core): buffers to and from files.
package fr.cea.impact.core.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

public final class ByteBufferTools {
	private ByteBufferTools() {
	}

	/**
	 * Writes the bytes between position and limit; the buffer's position is left unchanged.
	 */
	public static void writeToFile(File file, ByteBuffer buffer, boolean append) {
		try (FileChannel channel = new FileOutputStream(file, append).getChannel()) {
			ByteBuffer view = buffer.duplicate();
			while (view.hasRemaining()) {
				channel.write(view);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void writeToFile(String path, ByteBuffer buffer, boolean append) {
		writeToFile(new File(path), buffer, append);
	}

	public static ByteBuffer allocateDirectFromFile(File file) {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
			buffer.put(bytes).flip();
			return buffer;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

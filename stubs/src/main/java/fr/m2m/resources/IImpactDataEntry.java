// Stand-in for the host application's data-entry module: one recording entry.
package fr.m2m.resources;

import java.io.File;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface IImpactDataEntry {
	/**
	 * The recording's frame file.
	 */
	File getDataEntry();

	/**
	 * The peaks entry of one (salvo, data) pair of the recording.
	 */
	IBinaryEntry getDataPeaksEntry(int salvoId, int dataId);

	interface IBinaryEntry {
		/**
		 * Opens the entry for writing, replacing what it held.
		 */
		WritableByteChannel createBinary() throws IOException;
	}
}

// Stand-in for the host application's data-entry module: a recording entry kept in one folder
// (data.bin, and data_peaks_<salvo>_<data>.bin per peaks entry).
package fr.m2m.resources;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public class FolderImpactDataEntry implements IImpactDataEntry {
	private final File folder;

	public FolderImpactDataEntry(File folder) {
		this.folder = folder;
		folder.mkdirs();
	}

	@Override
	public File getDataEntry() {
		return new File(folder, "data.bin");
	}

	public File getDataPeaksFile(int salvoId, int dataId) {
		return new File(folder, "data_peaks_" + salvoId + "_" + dataId + ".bin");
	}

	@Override
	public IBinaryEntry getDataPeaksEntry(int salvoId, int dataId) {
		return () -> FileChannel.open(getDataPeaksFile(salvoId, dataId).toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
	}
}

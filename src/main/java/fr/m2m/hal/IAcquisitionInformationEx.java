package fr.m2m.hal;

import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.settings.data.interfaces.IGate;

import java.util.List;

/**
 * Acquisition information with the frame's block table and the per-salvo details.
 */
public interface IAcquisitionInformationEx extends IAcquisitionInformation {

	interface ISalvoAcquisitionInformation {
		/**
		 * Reception sampling frequency in MHz.
		 */
		double getSamplingFrequency();

		/**
		 * The salvo's gate with this id, or null.
		 */
		IGate getGate(int dataId);
	}

	/**
	 * The block table the frames of these settings carry, in frame order.
	 */
	List<IFrameCharacteristics.Block> getBlocks();

	/**
	 * salvoId is the salvo's index in the settings.
	 */
	ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoId);
}

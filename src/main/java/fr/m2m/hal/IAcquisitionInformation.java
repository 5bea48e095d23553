package fr.m2m.hal;

/**
 * Frame sizes that a settings set produces.
 */
public interface IAcquisitionInformation {
	/**
	 * Bytes of one frame as the firmware streams it.
	 */
	int getFrameFwSize();

	/**
	 * Bytes of one frame after processing; equal to the firmware size.
	 */
	int getFrameSwSize();
}

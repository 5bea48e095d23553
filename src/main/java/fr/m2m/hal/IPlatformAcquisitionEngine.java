/*
 * Lets callers ask whether the acquisition engine is started or paused.
 */
package fr.m2m.hal;

public interface IPlatformAcquisitionEngine extends IAcquisitionEngine {
	boolean isStarted();

	boolean isPaused();
}

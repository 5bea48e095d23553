package fr.m2m.hal;

public interface IAcquisitionEngine {
	/**
	 * What an external (coder input) pause/resume request did to the acquisition.
	 */
	enum EAcquisitionEvent {
		NoEvent, PauseEvent, ResumeEvent
	}
}

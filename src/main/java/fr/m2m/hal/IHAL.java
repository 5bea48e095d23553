package fr.m2m.hal;

import fr.m2m.resources.IImpactDataEntry;

import java.util.Set;

public interface IHAL {
	/**
	 * One recording to merge: its entry and the ids of the frames to take from it (null takes every
	 * frame).
	 */
	interface IMergeInput {
		IImpactDataEntry getDataEntry();

		Set<Integer> getFrameIds();
	}

	interface IMergeResult {
	}
}

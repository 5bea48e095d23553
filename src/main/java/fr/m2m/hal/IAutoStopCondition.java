package fr.m2m.hal;

import fr.m2m.hal.access.IFrameExtractor;

/**
 * Checked on every lossless frame locked; once reached, the recording stops by itself.
 */
public interface IAutoStopCondition {
	boolean isAutoStopConditionReached(IFrameExtractor.ITrigger trigger);
}

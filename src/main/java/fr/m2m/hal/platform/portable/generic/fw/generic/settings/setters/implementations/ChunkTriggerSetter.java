package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

/**
 * Writes the acquisition trigger: its source, the internal clock divider and the coder condition.
 */
public class ChunkTriggerSetter implements IChunkTriggerSetter {

	private final IBufferMapper bufferMapper;

	public ChunkTriggerSetter(IBufferMapper bufferMapper) {
		this.bufferMapper = bufferMapper;
	}

	/**
	 * The internal frequency becomes a divider of the 100 MHz clock (1 kHz gives 100000); it must
	 * be positive unless the trigger is on coder, which writes divider 0.
	 */
	@Override
	public void set_staticParam_trigger(boolean onCoder, double frequency_Hz, int coderIdx, int coderStep) {
		if (!onCoder && frequency_Hz <= 0) {
			throw new HALInvalidValueException("trigger_frequency", "must be positive, not " + frequency_Hz);
		}
		bufferMapper.setBoolean("trigger_on_coder", 0, onCoder);
		bufferMapper.setUnsignedValue("trigger_frequency", 0, onCoder ? 0 : bufferMapper.round(1e8 / frequency_Hz, 1));
		bufferMapper.setUnsignedValue("trigger_coder_idx", 0, coderIdx);
		bufferMapper.setUnsignedValue("trigger_coder_step", 0, coderStep);
	}
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;

/**
 * Name and bit rules shared by the chunk setters.
 */
final class SetterTools {

	private SetterTools() {
	}

	/**
	 * The name of element idx (0-based) of a numbered parameter: name + (idx + 1). An index
	 * outside the parameters the mapping holds is refused.
	 */
	static String numbered(IBufferMapper bufferMapper, String name, int idx) {
		if (idx < 0 || idx >= bufferMapper.countParam(name)) {
			throw new HALInvalidValueException(name + " index", idx);
		}
		return name + (idx + 1);
	}

	/**
	 * Sets or clears a channel's bit of a channel mask split in 32-bit words name1, name2, ...:
	 * channel 40 is bit 8 of name2. The other channels' bits are kept.
	 */
	static void setChannelBit(IBufferMapper bufferMapper, String name, int timeslotIdx,
			int channelIdx, boolean isActive) {
		final String word = numbered(bufferMapper, name, channelIdx < 0 ? -1 : channelIdx / Integer.SIZE);
		final int bit = 1 << (channelIdx % Integer.SIZE);
		final int current = bufferMapper.getUnsignedParam(word, timeslotIdx);
		bufferMapper.setUnsignedValue(word, timeslotIdx, isActive ? current | bit : current & ~bit);
	}

	/**
	 * A time in microseconds as a count of sampling periods, rounded.
	 */
	static int toSamples(IBufferMapper bufferMapper, double time_us, double samplingFrequency) {
		return bufferMapper.round(time_us * samplingFrequency, 1);
	}
}

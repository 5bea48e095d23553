package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;

/**
 * Rules shared by the chunk setters.
 */
final class SetterTools {

	private SetterTools() {
	}

	/**
	 * Sets or clears a channel's bit of a channel mask split in 32-bit words name1, name2, ...:
	 * channel 40 is bit 8 of name2. The other channels' bits are kept.
	 */
	static void setChannelBit(IBufferMapper bufferMapper, String name, int timeslotIdx,
			int channelIdx, boolean isActive) {
		final String word = name + (Math.floorDiv(channelIdx, Integer.SIZE) + 1);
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

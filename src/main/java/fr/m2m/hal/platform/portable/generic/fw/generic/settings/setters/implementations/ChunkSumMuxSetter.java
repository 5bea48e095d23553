package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSumMuxSetter;

/**
 * Writes the sum channel's input multiplexer.
 */
public class ChunkSumMuxSetter implements IChunkSumMuxSetter {

	/**
	 * sum_mux_pc bit selecting a conventional channel instead of the phased-array sum.
	 */
	private static final int CONV_SELECT = 1 << 2;

	private final IBufferMapper bufferMapper;

	public ChunkSumMuxSetter(IBufferMapper bufferMapper) {
		this.bufferMapper = bufferMapper;
	}

	/**
	 * PA is 0; conventional channel k (1..4) is bit 2 plus k - 1 in bits 0-1, e.g. CONV3 gives 6.
	 */
	@Override
	public void set_dynamicParam_sum_mux_pc(int timeslotIdx, Voie_remontee path) {
		final int value = path == Voie_remontee.PA ? 0 : CONV_SELECT | (path.ordinal() - Voie_remontee.CONV1.ordinal());
		bufferMapper.setUnsignedValue("sum_mux_pc", timeslotIdx, value);
	}
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.nio.ByteBuffer;

/**
 * Bit fields inside the 32-bit words of a buffer, in the buffer's byte order. A field is nbBits
 * (1..32) wide, starts at bit offsetInBits of the word at offsetInBytes, and does not cross the
 * word.
 */
public final class BufferIO
{
	private BufferIO()
	{
	}

	/**
	 * Writes the low nbBits of value and keeps the word's other bits; a negative value is stored
	 * in two's complement, so signed and unsigned values are written alike.
	 */
	public static void putSignedCustom(ByteBuffer buffer, int offsetInBytes, int offsetInBits, int nbBits, int value)
	{
		int mask = fieldMask(offsetInBits, nbBits);
		int word = buffer.getInt(offsetInBytes);
		buffer.putInt(offsetInBytes, (word & ~mask) | ((value << offsetInBits) & mask));
	}

	public static int getUnsignedCustom(ByteBuffer buffer, int offsetInBytes, int offsetInBits, int nbBits)
	{
		return (buffer.getInt(offsetInBytes) & fieldMask(offsetInBits, nbBits)) >>> offsetInBits;
	}

	/**
	 * Reads the field and extends its top bit as the sign.
	 */
	public static int getSignedCustom(ByteBuffer buffer, int offsetInBytes, int offsetInBits, int nbBits)
	{
		int shift = Integer.SIZE - nbBits;
		return (getUnsignedCustom(buffer, offsetInBytes, offsetInBits, nbBits) << shift) >> shift;
	}

	private static int fieldMask(int offsetInBits, int nbBits)
	{
		return (int) (((1L << nbBits) - 1) << offsetInBits);
	}
}

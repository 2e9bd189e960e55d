/*
 * Writes shorts, ints and longs into a byte array, most significant byte first, at a given offset,
 * through three shared stateless instances; only ints can also be read back.
 */
package com.selrobex.common.primitives;

/**
 * <p>Big-endian serializers of primitives into byte arrays at an offset.</p>
 */
public final class Serializers {

	public static final ShortSerializer SHORT = new ShortSerializer();

	public static final IntSerializer INT = new IntSerializer();

	public static final LongSerializer LONG = new LongSerializer();

	private Serializers() {
		throw new AssertionError();
	}

	public static final class ShortSerializer {
		public void serialize(short theValue, byte[] theBytes, int theOffset) {
			theBytes[theOffset] = (byte) (theValue >> 8);
			theBytes[theOffset + 1] = (byte) theValue;
		}
	}

	public static final class IntSerializer {
		public void serialize(int theValue, byte[] theBytes, int theOffset) {
			// Fills from the last byte back, keeping the low 8 bits and shifting right each step;
			// 0x01020304 becomes 01 02 03 04.
			for (int i = 3; i >= 0; i--) {
				theBytes[theOffset + i] = (byte) theValue;
				theValue >>= 8;
			}
		}

		public int deserialize(byte[] theBytes, int theOffset) {
			int aValue = 0;
			for (int i = 0; i < 4; i++) {
				// Masking with 0xFF stops a negative byte from sign-extending over the bits
				// already gathered; FF FF FF FE gives -2.
				aValue = aValue << 8 | theBytes[theOffset + i] & 0xFF;
			}
			return aValue;
		}
	}

	public static final class LongSerializer {
		public void serialize(long theValue, byte[] theBytes, int theOffset) {
			for (int i = 7; i >= 0; i--) {
				theBytes[theOffset + i] = (byte) theValue;
				theValue >>= 8;
			}
		}
	}
}

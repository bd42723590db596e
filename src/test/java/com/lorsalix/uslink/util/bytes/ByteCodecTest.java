/*
 * Checks ByteCodec's little-endian readers and writers against java.nio, and its two hex forms
 * against java.util.HexFormat. It also checks the ByteCopy, ByteArrays and ByteArrayUtils helpers.
 * Each write takes a value, an array, an offset and the room left from that offset; each read
 * takes an offset and a byte count. Too little room or too small a count throws
 * IllegalArgumentException, as shown for an int with 3 bytes of room and a long read of 7. le is
 * public and static so that other tests, such as PacketBufferTest, can build reference buffers.
 */
package com.lorsalix.uslink.util.bytes;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HexFormat;

import org.junit.Test;

public class ByteCodecTest {

    /**
     * Little-endian order to match ByteCodec; the heap-backed array gives the bytes to compare
     * with.
     */
    public static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Hex with the low nibble first in each pair. */
    static String swappedHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Swaps the two nibbles of each byte before printing, so 0xBC prints as CB.
        for (byte x : b) s.append(HexFormat.of().withUpperCase().toHexDigits((byte) (((x & 0x0F) << 4) | ((x >> 4) & 0x0F))));
        return s.toString();
    }

    @Test
    public void encodesValuesLittleEndianAndReadsThemBack() {
        byte[] b = new byte[30];
        // The last argument is 30 minus the offset: 26 after the int, 18 after the long, and so on
        // down to 1 for the final byte.
        ByteCodec.writeInt(0x80FF0102, b, 0, 30);
        ByteCodec.writeLong(0x8877665544332211L, b, 4, 26);
        ByteCodec.writeShort((short) 0xFF80, b, 12, 18);
        ByteCodec.writeChar('\uABCD', b, 14, 16);
        ByteCodec.writeFloat(3.25f, b, 16, 14);
        ByteCodec.writeDouble(-0.1, b, 20, 10);
        // true is stored as the single byte 1, matching the reference put((byte) 1).
        ByteCodec.writeBoolean(true, b, 28, 2);
        ByteCodec.writeByte((byte) -7, b, 29, 1);
        ByteBuffer ref = le(30).putInt(0x80FF0102)
                .putLong(0x8877665544332211L).putShort((short) 0xFF80).putChar('\uABCD').putFloat(3.25f)
                .putDouble(-0.1).put((byte) 1).put((byte) -7);
        assertArrayEquals(ref.array(), b);

        assertEquals(0x80FF0102, ByteCodec.readInt(b, 0, 4));
        assertEquals(0x8877665544332211L, ByteCodec.readLong(b, 4, 8));
        assertEquals((short) 0xFF80, ByteCodec.readShort(b, 12, 2));
        assertEquals('\uABCD', ByteCodec.readChar(b, 14, 2));
        assertEquals(3.25f, ByteCodec.readFloat(b, 16, 4), 0f);
        assertEquals(-0.1, ByteCodec.readDouble(b, 20, 8), 0d);
        assertTrue(ByteCodec.readBoolean(b, 28, 1));
        assertEquals(-7, ByteCodec.readByte(b, 29, 1));
    }

    @Test
    public void hexInBothNibbleOrders() {
        byte[] b = {0x0A, (byte) 0xBC, 0x00, (byte) 0xF1};
        assertEquals(HexFormat.of().withUpperCase().formatHex(b), ByteCodec.toHex(b));
        // The ranged form puts the low nibble first, so {0x0A, 0xBC, 0x00, 0xF1} gives A0CB001F,
        // while the plain form gives 0ABC00F1.
        assertEquals(swappedHex(b), ByteCodec.toHex(b, 0, 4));
        // a range that does not start at 0 covers exactly the bytes off..off+n-1
        assertEquals(swappedHex(new byte[] {(byte) 0xBC, 0x00}), ByteCodec.toHex(b, 1, 2));

        // fromHex reads the swapped form back and accepts lower-case digits.
        assertArrayEquals(b, ByteCodec.fromHex(swappedHex(b).toLowerCase()));
        byte[] into = new byte[4];
        assertTrue(ByteCodec.parseHexInto(swappedHex(b), into));
        assertArrayEquals(b, into);
    }

    @Test
    public void rejectsBadHexAndShortBuffers() {
        // An odd length or a non-hex character gives null.
        assertNull(ByteCodec.fromHex("ABC"));
        assertNull(ByteCodec.fromHex("0G"));
        // "A0B1" needs 2 bytes, but the target has 1; ':' is not a hex digit.
        assertFalse(ByteCodec.parseHexInto("A0B1", new byte[1]));
        assertFalse(ByteCodec.parseHexInto("A0:1", new byte[2]));
        assertThrows(IllegalArgumentException.class, () -> ByteCodec.writeInt(1, new byte[8], 4, 3));
        assertThrows(IllegalArgumentException.class, () -> ByteCodec.readLong(new byte[8], 0, 7));
    }

    @Test
    public void charArraysTakeTwoBytesEach() {
        char[] src = {'a', '\u00E9', '\u4E2D', '\uFFFF'};
        byte[] b = new byte[10];
        // Chars 1 to 3 of src go two bytes each into b from offset 2, so bytes 0-1 and 8-9 stay
        // zero.
        ByteCodec.writeChars(src, 1, 3, b, 2, 8);
        assertArrayEquals(le(10).putShort((short) 0).putChar('\u00E9').putChar('\u4E2D').putChar('\uFFFF').array(), b);
        char[] out = new char[4];
        // Six bytes are read into out from index 1, leaving out[0] at 0.
        assertTrue(ByteCodec.readChars(b, 2, 6, out, 1, 3));
        assertArrayEquals(new char[] {0, '\u00E9', '\u4E2D', '\uFFFF'}, out);
        // Room for 2 chars cannot take 6 bytes, so the call throws instead of returning false.
        assertThrows(IllegalArgumentException.class, () -> ByteCodec.readChars(b, 2, 6, out, 0, 2));
    }

    @Test
    public void copiesComparesAndFillsByteArrays() {
        byte[] a = {1, 2, 3, 4, 5};
        // The first array and offset receive and the second supply, so old a[0..3] lands in
        // a[1..4].
        assertTrue(ByteCopy.copyRange(a, 1, a, 0, 4)); // overlapping move
        assertArrayEquals(new byte[] {1, 1, 2, 3, 4}, a);
        // Writing 4 bytes into a at index 2 would pass its end, so the call returns false.
        assertFalse(ByteCopy.copyRange(a, 2, new byte[5], 0, 4));
        assertArrayEquals(new byte[] {1, 1, 2, 3, 4}, a); // a failed copy changes nothing
        // resize pads with zeros when growing and truncates when shrinking.
        assertArrayEquals(new byte[] {1, 1, 2, 0, 0, 0}, ByteCopy.resize(new byte[] {1, 1, 2}, 6));
        assertArrayEquals(new byte[] {1, 1}, ByteCopy.resize(a, 2));

        // Compares 2 bytes: a[2..3], which is {2, 3}, against the given array from index 1.
        assertTrue(ByteArrays.regionEquals(a, 2, new byte[] {9, 2, 3}, 1, 2));
        // The range from index 4 runs past the end of a; the call returns false without throwing.
        assertFalse(ByteArrays.regionEquals(a, 4, a, 0, 2));

        byte[] f = new byte[3];
        assertTrue(ByteArrayUtils.fillBytes(f, (byte) 0x5A));
        assertTrue(ByteArrays.allEqualTo(f, (byte) 0x5A));
        // A single byte other than the value is enough for false.
        assertFalse(ByteArrays.allEqualTo(new byte[] {0x5A, 0}, (byte) 0x5A));
    }
}

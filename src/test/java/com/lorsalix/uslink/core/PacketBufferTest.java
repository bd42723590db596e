/*
 * Checks PacketBuffer, a cursor-based buffer, against a little-endian ByteBuffer built with le
 * from ByteCodecTest. Each put and get moves one cursor. Byte arrays and strings carry a 4-byte
 * length prefix. Running past either end throws BufferUnderflowException. Each test builds its own
 * buffer, so nothing is shared between them.
 */
package com.lorsalix.uslink.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.lorsalix.uslink.util.bytes.ByteCodecTest.le;
import static org.junit.Assert.*;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class PacketBufferTest {

    @Test
    public void writesLengthPrefixedFieldsAndReadsThemBack() {
        String text = "d\u00E9j\u00E0 \u4E2D";
        byte[] utf = text.getBytes(UTF_8);
        // Field widths in write order: int 4, long 8, boolean 1, array prefix 4 plus 3 bytes,
        // string prefix 4 plus its UTF-8 bytes, a 4-byte prefix each for the null and empty
        // strings, and the double 8, so the buffer ends exactly full.
        int size = 4 + 8 + 1 + 4 + 3 + 4 + utf.length + 4 + 4 + 8;
        PacketBuffer p = PacketBuffer.allocate(size);
        p.putInt(-2);
        p.putLong(0x0102030405060708L);
        p.putBoolean(true);
        p.putByteArray(new byte[] {9, 8, 7});
        p.putString(text);
        // Null is written as length -1 with no bytes and the empty string as length 0, so
        // getString can tell them apart on the way back.
        p.putString(null);
        p.putString("");
        p.putDouble(1.5);
        ByteBuffer ref = le(size).putInt(-2).putLong(0x0102030405060708L).put((byte) 1).putInt(3).put(new byte[] {9, 8, 7})
                .putInt(utf.length).put(utf).putInt(-1).putInt(0).putDouble(1.5);
        assertArrayEquals(ref.array(), p.slice(0, size));

        // rewind puts the cursor back at 0, so the reads replay the writes in the same order.
        p.rewind();
        assertEquals(-2, p.getInt());
        assertEquals(0x0102030405060708L, p.getLong());
        assertTrue(p.getBoolean());
        assertArrayEquals(new byte[] {9, 8, 7}, p.getBytes());
        assertEquals(text, p.getString());
        assertNull(p.getString());
        assertEquals("", p.getString());
        assertEquals(1.5, p.getDouble(), 0);
    }

    @Test
    public void refusesToRunPastTheEnd() {
        PacketBuffer p = PacketBuffer.allocate(8);
        p.putShort((short) 1);
        // After the 2-byte short, 6 of the 8 bytes remain, and the 3-byte array needs 7 with its
        // prefix; the failed put must leave the position where it was.
        assertThrows(BufferUnderflowException.class, () -> p.putByteArray(new byte[3])); // 4 + 3 > 6 left
        assertEquals(2, p.getPosition());
        // This array fills the remaining 6 bytes exactly (4 + 2), so even one more byte overflows.
        p.putByteArray(new byte[2]);
        assertThrows(BufferUnderflowException.class, () -> p.putByte((byte) 0));

        PacketBuffer q = PacketBuffer.wrap(le(8).putInt(5).putInt(-2).array());
        assertThrows(BufferUnderflowException.class, () -> q.getBytes()); // claims 5 bytes, 4 remain
        // The failed first read has left the cursor after the prefix 5, so this read takes the
        // next int, -2, as its length.
        assertThrows(BufferUnderflowException.class, () -> q.getBytes()); // length -2
        // A zero size gives null instead of an empty buffer.
        assertNull(PacketBuffer.allocate(0));
    }

    @Test
    public void copiesRawRanges() {
        byte[] shared = new byte[6];
        // wrap writes through to the given array, so each put shows up in shared.
        PacketBuffer p = PacketBuffer.wrap(shared);
        p.putBytesRange(new byte[] {1, 2, 3, 4}, 1, 3);
        assertArrayEquals(new byte[] {2, 3, 4, 0, 0, 0}, shared);
        p.rewind();
        byte[] dst = new byte[4];
        // The cursor is back at 0, so 2 bytes are read from there and land at dst[2] and dst[3].
        p.getBytesRange(dst, 2, 2);
        assertArrayEquals(new byte[] {0, 0, 2, 3}, dst);
        assertArrayEquals(new byte[] {3, 4}, p.slice(1, 2)); // the cursor stays
        // The range read left the cursor at 2, so only 4 of the 6 bytes remain for this 5-byte
        // read.
        assertThrows(BufferUnderflowException.class, () -> p.getBytesInto(new byte[5]));
    }
}

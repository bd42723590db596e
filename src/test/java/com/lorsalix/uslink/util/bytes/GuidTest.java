/*
 * Checks Guid's random fill, hex parsing and printing, ordering, copying and clearing, using
 * java.util.UUID and the shared swappedHex helper as references.
 */
package com.lorsalix.uslink.util.bytes;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.junit.Test;

public class GuidTest {

    @Test
    public void randomGuidHoldsAVersion4UuidLittleEndian() {
        Guid g = new Guid();
        g.randomize();
        // Both 8-byte halves are read little-endian, so UUID's version and variant checks only
        // pass if randomize sets the version 4 bits for that byte order.
        ByteBuffer b = ByteBuffer.wrap(g.getBytes()).order(ByteOrder.LITTLE_ENDIAN);
        UUID u = new UUID(b.getLong(0), b.getLong(8));
        assertEquals(4, u.version());
        assertEquals(2, u.variant());
        Guid h = new Guid();
        h.randomize();
        assertNotEquals(0, g.compareWith(h));
    }

    @Test
    public void parsesAndPrintsLowNibbleFirst() {
        String text = "0123456789abcdefFEDCBA9876543210";
        Guid g = new Guid();
        assertTrue(g.parse(text));
        // swappedHex and toString must both give back the input in upper case, so printing
        // reverses parsing byte for byte.
        assertEquals(text.toUpperCase(), ByteCodecTest.swappedHex(g.getBytes()));
        assertEquals(text.toUpperCase(), g.toString());

        // A string too short, or one with a non-hex character, makes parse return false.
        assertFalse(g.parse("0123"));
        assertFalse(g.parse(text.replace('a', 'x')));
    }

    @Test
    public void comparesCopiesAndClears() {
        Guid a = new Guid();
        Guid b = new Guid();
        assertTrue(a.parse("10000000000000000000000000000070"));
        assertTrue(b.parse("20000000000000000000000000000000"));
        // a's first hex pair is below b's, which decides the order before the later 70 is reached;
        // the exact value -1 is asserted, not just any negative.
        assertEquals(-1, a.compareWith(b));
        Guid c = a.copyIfValid();
        assertEquals(0, c.compareTo(a));
        // A null source is refused with false, yet the copy ends up all zero.
        assertFalse(c.copyFrom(null));
        assertTrue(c.isZero());
    }
}

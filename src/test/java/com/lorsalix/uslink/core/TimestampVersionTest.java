/*
 * Checks that Timestamp prints and parses in UTC+8 with the pattern yyyy-MM-dd_HH:mm:ss_SSS, and
 * that its comparison follows the millisecond order. Also checks that Version compares the major
 * part before the minor. The helpers at and v build values by setting fields directly.
 */
package com.lorsalix.uslink.core;

import static org.junit.Assert.*;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class TimestampVersionTest {

    static Timestamp at(long millis) {
        Timestamp t = new Timestamp();
        t.setMillis(millis);
        return t;
    }

    @Test
    public void textFormIsChinaTimeAndParsesBack() {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm:ss_SSS");
        for (long ms : new long[] {0L, 1709218800123L}) {
            // Worked example: epoch 0 becomes 1970-01-01_08:00:00_000 at UTC+8.
            String ref = Instant.ofEpochMilli(ms).atOffset(ZoneOffset.ofHours(8)).format(f);
            Timestamp t = at(ms);
            assertEquals(ref, t.toString());
            assertTrue(t.isValid());
            Timestamp back = new Timestamp();
            assertTrue(back.parse(ref) && back.compareWith(t) == 0);
        }
        Timestamp t = new Timestamp();
        // A year below 1000 parses and prints with four zero-padded digits.
        assertTrue(t.parse("0005-01-02_03:04:05_006"));
        assertEquals("0005-01-02_03:04:05_006", t.toString());
        // The millisecond field is required. A month of 13 still parses, but it makes isValid
        // false.
        assertFalse(t.parse("2024-01-02_03:04:05"));
        assertTrue(t.parse("2024-13-02_03:04:05_006"));
        assertFalse(t.isValid());
    }

    @Test
    public void comparesInTimeOrder() {
        // At UTC+8 these pairs fall either side of the start of 2024 and of February, so
        // comparison must carry across every field.
        long[] ms = {1704038399999L, 1704038400000L, 1706716799999L, 1706716800000L, 1709218800123L, 1709218800124L};
        for (int i = 0; i < ms.length; i++) {
            for (int j = 0; j < ms.length; j++) {
                // compareWith must return exactly -1, 0 or 1, the sign of the millisecond
                // comparison.
                assertEquals(i + "," + j, Integer.signum(Long.compare(ms[i], ms[j])), at(ms[i]).compareWith(at(ms[j])));
            }
        }
        Timestamp c = at(ms[3]).copy();
        assertEquals(0, c.compareWith(at(ms[3])));
        // copyFrom(null) returns false and resets c to all-zero fields, as the printed form shows.
        assertFalse(c.copyFrom(null));
        assertEquals("0000-00-00_00:00:00_000", c.toString());
    }

    static Version v(int major, int minor) {
        Version v = new Version();
        v.major = major;
        v.minor = (short) minor;
        return v;
    }

    @Test
    public void versionsCompareMajorFirst() {
        // 2.0 is above 1.9, so major outweighs any minor.
        assertEquals(1, v(2, 0).compareWith(v(1, 9)));
        assertEquals(-1, v(1, 2).compareWith(v(1, 3)));
        assertEquals(0, v(3, 4).compareTo(v(3, 4)));
        Version c = v(1, 2).copy();
        c.minor = 7;
        // The copy is independent: raising its minor to 7 leaves the original at 1.2, so the
        // comparator puts 1.7 above it.
        assertEquals(1, Version.comparator.compare(c, v(1, 2)));
    }
}

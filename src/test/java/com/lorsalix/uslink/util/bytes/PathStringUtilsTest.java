package com.lorsalix.uslink.util.bytes;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.Test;

public class PathStringUtilsTest {

    @Test
    public void splitsAndNormalizesUnixPaths() {
        assertEquals("/a/b/", PathUtils.getParentPath("/a/b/c.txt"));
        assertEquals("txt", PathUtils.getExtension("/a/b.c/d.txt"));
        assertEquals("", PathUtils.getExtension("/a/b.c/d"));
        assertEquals("d.e", PathUtils.getBaseName("/a/b.c/d.e.txt"));
        assertEquals("", PathUtils.getBaseName("/a/.hidden"));
        assertEquals("/a/b", PathUtils.getBaseName("/a/b"));
        assertEquals("/a/b.c/", PathUtils.getDirectoryPart("/a/b.c/d"));
        assertEquals("/", PathUtils.getRootDir("/bin/usr/local"));
        assertEquals("./bin/", PathUtils.getRootDir("./bin/usr/local"));
        assertEquals("bin/usr/local", PathUtils.getPathAfterRoot("/bin/usr/local"));
        assertEquals("local/", PathUtils.getLastSegment("../bin/usr/local/"));
        assertEquals("/a/b/c/d/f", PathUtils.normalizePath("\\a\\b\\c\\.\\d/f"));
        assertEquals("../a./b", PathUtils.removeCurrentDirSegments(".././a./b"));
        assertEquals("a/b/", PathUtils.toDirectoryPath("./a\\b"));
        assertEquals("/a/b/", PathUtils.normalizePathAuto("/a/b/./"));
        assertTrue(PathUtils.isDotsOnlyPath("../"));
        assertTrue(PathUtils.containsDotSlash("a/../b"));
        assertFalse(PathUtils.containsDotSlash("a/b."));
    }

    @Test
    public void trimsDecimalsDownToTheGivenPlaces() {
        for (String v : new String[] {"3.14159", "10.999", "1E-9", "2.5e-7"}) {
            for (int d = 0; d <= 2; d++) {
                String ref = new BigDecimal(v).setScale(d, RoundingMode.DOWN).toPlainString();
                assertEquals(v + "/" + d, ref, StringUtils.trimDecimals(v, d));
            }
        }
        assertEquals("-0.98", StringUtils.trimDecimals("-0.987", 2));
        assertEquals("2.5", StringUtils.trimDecimals("2.5", 3));
        assertEquals("7", StringUtils.trimDecimals("7", 2));
    }

    @Test
    public void splitsPadsParsesAndFiltersStrings() {
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtils.split("a,,b", ","));
        assertArrayEquals(new String[] {"a", "b"}, StringUtils.split("::a::b::", "::"));
        assertArrayEquals(new String[] {"abc"}, StringUtils.split("abc", ";"));
        assertEquals(0, StringUtils.split(";", ";").length);

        assertEquals("0007", StringUtils.padLeft("7", 4, "0"));
        assertEquals("7abab", StringUtils.padRight("7", 5, "ab"));
        assertNull(StringUtils.padRight("7", 4, "ab"));

        assertEquals(3, StringUtils.toIntOrDefault("3.7", -1));
        assertEquals(12345678901L, StringUtils.toLongOrDefault("12345678901", 0));
        assertEquals(1000.0, StringUtils.toDoubleOrDefault("1e3", 0), 0);

        assertTrue(StringUtils.hasInvalidXmlChar("a\u0001b"));
        assertTrue(StringUtils.hasInvalidXmlChar("\uFFFE"));
        assertFalse(StringUtils.hasInvalidXmlChar("ok\t\r\n\u4E2D"));
        assertEquals("", StringUtils.EMOJI_FILTER.filter("hi\uD83D\uDE00", 0, 4, null, 0, 0));
        assertEquals("", StringUtils.EMOJI_FILTER.filter("\u2600", 0, 1, null, 0, 0));
        assertNull(StringUtils.EMOJI_FILTER.filter("hi \u4E2D", 0, 4, null, 0, 0));
    }
}

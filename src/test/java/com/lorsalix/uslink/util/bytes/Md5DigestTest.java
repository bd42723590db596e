/*
 * Checks Md5Digest's static helpers and its Hasher instance interface against JDK MessageDigest
 * MD5. Inputs cover byte arrays, UTF-8 strings, files, chunked and typed feeds, hex text, copying
 * and ordering. The md5 helper hashes several arrays in sequence to build each expected digest.
 */
package com.lorsalix.uslink.util.bytes;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Md5DigestTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] md5(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    @Test
    public void digestsBytesStringsAndFiles() throws Exception {
        String text = "h\u00E9llo w\u00F6rld \u4E2D";
        byte[] data = text.getBytes(UTF_8);
        byte[] ref = md5(data);
        assertArrayEquals(ref, Md5Digest.digest(data));
        assertArrayEquals(ref, Md5Digest.digest(text));
        // The known MD5 of "abc", checked in upper-case hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Digest.digestHex("abc")); // RFC 1321
        File f = Files.write(tmp.newFile().toPath(), data).toFile();
        assertArrayEquals(ref, Md5Digest.digest(f));
        assertEquals(HexFormat.of().withUpperCase().formatHex(ref), Md5Digest.digestHex(f));

        // A file that does not exist gives null from digest and an empty string from digestHex,
        // with no exception.
        assertNull(Md5Digest.digest(new File(tmp.getRoot(), "missing")));
        assertEquals("", Md5Digest.digestHex(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void hasherFeedsRawAndTypedData() throws Exception {
        byte[] data = "The quick brown fox".getBytes(UTF_8);
        Hasher h = new Md5Digest();
        assertFalse(h.isNonZero());
        assertTrue(h.update(data, 0, 4));
        assertTrue(h.update(data, 4, data.length - 4));
        assertTrue(h.put(0x01020304));
        assertTrue(h.put("ab"));
        assertTrue(h.put(true));
        // The expected stream shows the typed encodings: 0x01020304 as bytes 4,3,2,1 (low byte
        // first), "ab" as a two-byte little-endian length 2 followed by its characters, and true
        // as the single byte 1.
        byte[] ref = md5(data, new byte[] {4, 3, 2, 1}, new byte[] {2, 0, 'a', 'b'}, new byte[] {1});
        assertArrayEquals(ref, h.getDigest());
        // isNonZero is true once a digest exists and false again after reset.
        assertTrue(h.isNonZero());
        h.reset();
        assertFalse(h.isNonZero());

        // Ranges are checked: an offset plus length past the end and a zero length both return
        // false, and put with an array loads a finished digest only when given exactly 16 bytes.
        assertFalse(h.update(data, 1, data.length));
        assertFalse(h.update(data, 0, 0));
        assertFalse(h.put(ref, 0, 15));
        assertTrue(h.put(ref, 0, 16));
        assertArrayEquals(ref, h.getDigest());
    }

    @Test
    public void textFormCopyAndCompare() throws Exception {
        Md5Digest d = new Md5Digest();
        d.update(new byte[] {1, 2, 3}, 0, 3);
        byte[] ref = md5(new byte[] {1, 2, 3});
        // toString prints the same swapped-hex form as the shared helper, and setFromHex reads
        // that form back into the same digest bytes.
        assertEquals(ByteCodecTest.swappedHex(ref), d.toString());

        Md5Digest e = new Md5Digest();
        assertTrue(e.setFromHex(d.toString()));
        assertArrayEquals(ref, e.getDigest());

        Md5Digest copy = d.copyDigest();
        assertArrayEquals(ref, copy.getDigest());
        // A null source is refused and leaves the copy all zero, which is why it then compares
        // below the real digest.
        assertFalse(copy.copyFrom(null));
        assertEquals(-1, copy.compareWith(d)); // zeros against MD5({1,2,3}), which starts with 0x52
    }
}

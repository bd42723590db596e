/*
 * Checks Rc4Cipher against the JDK's ARCFOUR cipher, and that a second pass with the same key
 * restores the input.
 */
package com.lorsalix.uslink.util.bytes;

import static org.junit.Assert.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class Rc4CipherTest {

    /** The JDK's own RC4 (keys of 5 bytes and more). */
    public static byte[] jdkRc4(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return c.doFinal(data);
    }

    /**
     * Every call builds a new Rc4Cipher and calls setKey, then setData, then crypt, so no
     * keystream state carries from encrypting into decrypting.
     */
    static byte[] crypt(byte[] key, byte[] data) {
        Rc4Cipher rc4 = new Rc4Cipher();
        rc4.setKey(key);
        rc4.setData(data);
        return rc4.crypt();
    }

    @Test
    public void encryptsAndDecryptsAsRc4() throws Exception {
        byte[] data = new byte[700];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        // The key mixes high-bit bytes with a zero byte, so any signed handling of key bytes would
        // show as a mismatch. The 700 data bytes run the keystream well past 256 positions.
        byte[] key = {(byte) 0xFF, (byte) 0x80, 0x7F, 0x01, (byte) 0xC3, 0x00};
        byte[] enc = crypt(key, data);
        assertArrayEquals(jdkRc4(key, data), enc);
        assertArrayEquals(data, crypt(key, enc));
    }
}

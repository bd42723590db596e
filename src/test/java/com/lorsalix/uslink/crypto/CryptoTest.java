/*
 * Checks the crypto helpers against the JDK and against Rc4CipherTest.jdkRc4. It covers
 * FileCrypto's AES encryption of files and byte arrays, Rc4Cipher's keystream and its restart
 * through copyState, and RsaUtils' PKCS#1 encryption with its 117-byte limit. Comparing the output
 * with javax.crypto fixes the exact byte format, not just that the data survives a round trip.
 */
package com.lorsalix.uslink.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorsalix.uslink.util.bytes.Rc4CipherTest;

public class CryptoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptsAFileWithAesAndDecryptsItBack() throws Exception {
        byte[] data = new byte[3000]; // more than one 1024-byte read, not a whole number of blocks
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File src = Files.write(tmp.newFile().toPath(), data).toFile();
        File enc = tmp.newFile(), dec = tmp.newFile();
        assertTrue(FileCrypto.encryptFile(src, enc.getPath(), "k3y"));

        byte[] key = new byte[16]; // the key text padded with 9s to 16 bytes
        Arrays.fill(key, (byte) 9);
        System.arraycopy("k3y".getBytes(), 0, key, 0, 3);
        // ECB with PKCS5 padding turns the 3000 bytes into 3008 (188 blocks of 16), and the file
        // written by encryptFile must match that byte for byte.
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertArrayEquals(aes.doFinal(data), Files.readAllBytes(enc.toPath()));

        assertTrue(FileCrypto.decryptFile(enc, dec.getPath(), "k3y"));
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
        // A missing source file gives false instead of an exception.
        assertFalse(FileCrypto.encryptFile(new File(tmp.getRoot(), "missing"), dec.getPath(), "k3y"));
    }

    @Test
    public void aesCryptDecryptsWhatItEncrypted() throws Exception {
        byte[] data = "联系人 backup, more than one block".getBytes(StandardCharsets.UTF_8);
        // No expected ciphertext is given here, only that decryption with the same key text
        // returns the input.
        byte[] enc = FileCrypto.aesCrypt(data, Cipher.ENCRYPT_MODE, "k3y");
        assertArrayEquals(data, FileCrypto.aesCrypt(enc, Cipher.DECRYPT_MODE, "k3y"));
    }

    @Test
    public void rc4MatchesTheJdkForEachMessage() throws Exception {
        byte[] key = {(byte) 0x80, (byte) 0xFF, 0x10, 0x20, 0x30, 0x40, 0x50};
        byte[] msg = "first message, longer than the key".getBytes();
        Rc4Cipher rc4 = new Rc4Cipher();
        // Before any key is set, copyState has nothing to restore and returns false.
        assertFalse(rc4.copyState());
        rc4.setKey(key);
        byte[] out = new byte[msg.length];
        rc4.process(msg, out, msg.length);
        assertArrayEquals(Rc4CipherTest.jdkRc4(key, msg), out);

        assertTrue(rc4.copyState()); // restart the stream for the next message
        byte[] back = new byte[msg.length];
        // RC4 XORs with its keystream, so running the restarted stream over the ciphertext gives
        // the message back.
        rc4.process(out, back, out.length);
        assertArrayEquals(msg, back);

        // A char[] key with the same values gives the same keystream from its start, shown on the
        // first 5 bytes.
        rc4.setKey(new char[] {0x80, 0xFF, 0x10, 0x20, 0x30, 0x40, 0x50});
        rc4.process(msg, back, 5);
        assertArrayEquals(Arrays.copyOf(out, 5), Arrays.copyOf(back, 5));
        // A length of zero is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> rc4.process(msg, back, 0));
    }

    @Test
    public void rsaEncryptsUpTo117BytesWithPkcs1() throws Exception {
        byte[] msg = new byte[117];
        Arrays.fill(msg, (byte) 'x');
        RSAPublicKey key = RsaUtils.PUBLIC_KEY;
        byte[] c1 = RsaUtils.encryptBytes(msg, key); // 1024-bit key, random padding
        // A 1024-bit modulus gives 128-byte ciphertext. PKCS#1 v1.5 padding takes at least 11
        // bytes, so 117 is the largest message, and 118 bytes return null.
        assertEquals(128, c1.length);
        // Random padding makes two encryptions of the same message differ.
        assertFalse(Arrays.equals(c1, RsaUtils.encryptBytes(msg, key)));
        assertNull(RsaUtils.encryptBytes(new byte[118], key));

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Decrypting with a fresh pair's private key shows the output is standard PKCS#1 for
        // whatever public key is passed in.
        assertArrayEquals(msg, rsa.doFinal(RsaUtils.encryptBytes(msg, (RSAPublicKey) pair.getPublic())));
    }
}

/*
 * Checks that RsaUtils.decryptBase64 opens MIME Base64 text made by encrypting with an RSA private
 * key, using the matching public key, and that a null key throws NullPointerException.
 */
package com.lorsalix.uslink.crypto;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsaUtilsTest {

    @Test
    public void readsBase64DataSealedWithThePrivateKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        // The 128-byte block becomes 172 Base64 characters, and the MIME encoder breaks lines
        // every 76, so decryptBase64 must accept line breaks.
        String sealed = Base64.getMimeEncoder().encodeToString(rsa.doFinal("{\"code\":0}".getBytes()));
        assertEquals("{\"code\":0}", RsaUtils.decryptBase64(sealed, (RSAPublicKey) pair.getPublic()));
        assertThrows(NullPointerException.class, () -> RsaUtils.decryptBase64(sealed, null));
    }
}

/*
 * Checks that HmacSha1Signer.sign returns the Base64 of the JDK's HmacSHA1 over the UTF-8 bytes of
 * key and message, with non-ASCII text in both.
 */
package com.lorsalix.uslink.util.bytes;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HmacSha1SignerTest {

    @Test
    public void signsWithHmacSha1InBase64() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("cl\u00E9".getBytes(UTF_8), "HmacSHA1"));
        byte[] ref = mac.doFinal("PUT\n\n\u4E2D\u6587".getBytes(UTF_8));
        // The MIME decoder accepts line breaks, so a wrapped Base64 result still decodes to the
        // raw MAC.
        assertArrayEquals(ref, Base64.getMimeDecoder().decode(HmacSha1Signer.sign("cl\u00E9", "PUT\n\n\u4E2D\u6587")));
    }
}

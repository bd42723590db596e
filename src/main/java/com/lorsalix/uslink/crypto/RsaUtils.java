/*
 * Holds one RSA public key, built when the class loads, and runs PKCS#1 v1.5 RSA with a given key:
 * encryptBytes encrypts, and decryptBase64 decodes Base64 and then decrypts.
 */
package com.lorsalix.uslink.crypto;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {

    /**
     * Built from a decimal modulus and exponent 65537; stays null if key creation fails.
     */
    public static RSAPublicKey PUBLIC_KEY = RsaUtils.createPublicKey("94209407839096161063613332308150334538430826063324417989290071257745175956166558387530408357993229246730450976757040455944858173033226503568931678942300726153088056841639968670544434714886537482469800105777296787431086605324161583037310027467374208431220338343024390933276895393778178992975569256936171930927", "65537");

    /**
     * Builds a key only while PUBLIC_KEY is null; once it is set, later calls ignore mod and exp
     * and return the stored key.
     */
    public static RSAPublicKey createPublicKey(String mod, String exp) {
        if (PUBLIC_KEY == null) {
            try {
                BigInteger modBigInt = new BigInteger(mod);
                BigInteger expBigInt = new BigInteger(exp);
                RSAPublicKeySpec spec = new RSAPublicKeySpec(modBigInt, expBigInt);
                PUBLIC_KEY = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return PUBLIC_KEY;
    }

    /**
     * Returns null on any failure, including data longer than the key size in bytes minus 11, the
     * PKCS#1 padding limit.
     */
    public static byte[] encryptBytes(byte[] data, RSAPublicKey key) {
        try {
            Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cp.init(Cipher.ENCRYPT_MODE, key);
            return cp.doFinal(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A null key throws NullPointerException, and Base64 or cipher errors propagate to the caller.
     * The result is decoded with the platform default charset.
     */
    public static String decryptBase64(String base64Data, RSAPublicKey key) throws Exception {
        if (key == null) {
            throw new NullPointerException("decrypt PublicKey is null !");
        }
        Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cp.init(Cipher.DECRYPT_MODE, key);
        byte[] arr = Base64.decode(base64Data, Base64.DEFAULT);
        byte[] decrypted = cp.doFinal(arr);
        return new String(decrypted);
    }

}

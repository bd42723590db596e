/*
 * Computes an HMAC-SHA1 over a text with a text key and returns the MAC Base64-encoded as a
 * string.
 */
package com.lorsalix.uslink.util.bytes;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Signer
{
    private static final String ALGORITHM_NAME = "HmacSHA1";
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * 使用HMAC-SHA1签名方法对encryptText进行签名
     * @param encryptText 被签名的字符串
     * @param encryptKey  密钥
     * @return Base64编码的签名
     */
    public static String sign(String encryptKey, String encryptText)
    {
        try
        {
            // Key and text are both encoded as UTF-8, so non-ASCII characters enter the MAC in
            // their UTF-8 form.
            byte[] data = encryptKey.getBytes(CHARSET_NAME);
            // 根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
            SecretKeySpec secretKey = new SecretKeySpec(data, ALGORITHM_NAME);
            // 生成一个指定 Mac 算法 的 Mac 对象
            Mac mac = Mac.getInstance(ALGORITHM_NAME);
            // 用给定密钥初始化 Mac 对象
            mac.init(secretKey);
            byte[] text = encryptText.getBytes(CHARSET_NAME);
            // 完成 Mac 操作
            return new String(Base64.encode(mac.doFinal(text),Base64.DEFAULT));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Each checked exception is rethrown unchecked, so sign either returns a string or
            // throws and never returns null.
            throw new RuntimeException("Unsupported algorithm: "+ALGORITHM_NAME, e);
        }
        catch (InvalidKeyException e)
        {
            throw new RuntimeException("Invalid key", e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("Unsupported algorithm: "+CHARSET_NAME, e);
        }
    }
}

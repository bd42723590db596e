/*
 * Fills every element of a byte array with one value, and returns false without writing anything
 * when the array is null or empty.
 */
package com.lorsalix.uslink.util.bytes;

/**
 * 针对byte[]的辅助方法
 */
public class ByteArrayUtils
{
    public static boolean fillBytes(byte[] bytes, byte value)
    {
        if (bytes == null)
            return false;
        if (bytes.length == 0)
            return false;
        for (int i = 0; i < bytes.length; ++i)
            bytes[i] = value;
        return true;
    }
}

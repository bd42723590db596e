/*
 * Static helpers over byte arrays that check whether every byte matches a value, compare whole
 * arrays or aligned regions for equality, and order arrays by length first and content second.
 * Md5Digest uses allEqualTo for its zero test and compare for ordering digests.
 */
package com.lorsalix.uslink.util.bytes;

import java.util.Arrays;

public class ByteArrays
{

    /// 判断字节数组的所有字节是否都与给定值一致
    public static boolean allEqualTo(byte[] value, byte reference)
    {
        // A null or empty array counts as not uniform, so true is only returned after at least one
        // byte has been inspected.
        if(null == value)
        {
            return false;
        }

        if(value.length <= 0)
        {
            return false;
        }

        for (int i = 0; i < value.length; i++)
        {
            if(value[i] != reference)
            {
                return false;
            }
        }

        return true;
    }

    /// 比较两个字节数组的内容是否相同
    public static boolean contentEquals(byte[] value1, byte[] value2)
    {
        // The same reference, including two nulls, is equal without looking at content.
        if(value1 == value2)
        {
            return true;
        }

        if(value1.length != value2.length)
        {
            return false;
        }

        return Arrays.equals(value1, value2);
    }

    /// 比较两个字节数组某段内容是否相同
    public static boolean regionEquals(byte[] value1, int offset1, byte[] value2, int offset2, int length)
    {
        // A zero-length region or a negative offset reports false rather than equal; e.g. {1,2,3}
        // and {9,2,3} compared from offset 1 for length 2 give true.
        if(length <= 0)
        {
            return false;
        }

        if(offset1 < 0)
        {
            return false;
        }

        if(offset2 < 0)
        {
            return false;
        }

        // Each region must fit inside its array, so offset 2 with length 2 on a three-byte array
        // returns false here instead of throwing.
        if(value1.length < offset1+length)
        {
            return false;
        }

        if(value2.length < offset2+length)
        {
            return false;
        }

        for (int i = 0; i < length; i++)
        {
            if(value1[i+offset1] != value2[i+offset2])
            {
                return false;
            }
        }

        return true;
    }

    /// 比较两个字节数组的大小(先比较长度，长度相同时逐字节比较)
    /// @return value1 < value2 -1
    ///         value1 == value2 0
    ///         value1 > value2 1
    public static int compare(byte[] value1, byte[] value2)
    {
        // Length decides first, so any shorter array sorts lower whatever its content.
        if(value1.length < value2.length)
        {
            return -1;
        }
        else if(value1.length > value2.length)
        {
            return 1;
        }
        else
        {
            for (int i = 0; i < value1.length; i++)
            {
                // Bytes compare as signed Java values, so 0x80 (-128) sorts before 0x7F (127).
                if(value1[i] < value2[i])
                {
                    return -1;
                }
                else if(value1[i] > value2[i])
                {
                    return 1;
                }
            }

            return 0;
        }
    }
}

/*
 * Bounds-checked copying between byte arrays that returns false instead of throwing on null arrays
 * or out-of-range offsets, plus a resize built on prefix copying.
 */
package com.lorsalix.uslink.util.bytes;

public class ByteCopy
{
    /// 拷贝源的某段内容(源和目的可重叠)
    public static boolean copyRange(byte[] destination, int offset_dst, byte[] source, int offset_src, int size)
    {
        if(destination == null)
        {
            return false;
        }

        if(offset_dst < 0)
        {
            return false;
        }

        if(offset_dst+size > destination.length)
        {
            return false;
        }

        if(source == null)
        {
            return false;
        }

        if(offset_src < 0)
        {
            return false;
        }

        if(offset_src+size > source.length)
        {
            return false;
        }

        // System.arraycopy behaves as if through a temporary copy, so overlapping ranges within
        // one array come out intact.
        System.arraycopy(source, offset_src, destination, offset_dst, size);

        return true;
    }

    /// 拷贝源的前缀(源和目的可重叠)
    public static boolean copyPrefix(byte[] destination, byte[] source, int size)
    {
        return copyRange(destination, 0, source, 0, size);
    }

    public static byte[] resize(byte[] src, int new_size)
    {
        // A matching length returns the very same array, not a copy.
        if(src != null && src.length == new_size)
        {
            return src;
        }

        // Null is treated as empty; e.g. resize({1,2,3}, 5) gives {1,2,3,0,0} and resize({1,2,3},
        // 2) gives {1,2}.
        int copy_size = src == null ? 0 : Math.min(src.length, new_size);

        byte[] new_bytes = new byte[new_size];

        if(src != null)
        {
            copyPrefix(new_bytes, src, copy_size);
        }

        return new_bytes;
    }
}

/*
 * Converts primitives to and from little-endian byte sequences, and byte arrays to and from
 * hexadecimal text. Each write or read takes a buffer, a start offset and a size meaning the bytes
 * the caller allows from that offset; size is checked against the type width, and the caller must
 * keep offset plus width inside the array. Float, double and char delegate to the int, long and
 * short routines, so their layout follows those. Two hex forms coexist: the three-argument toHex,
 * fromHex and parseHexInto put the low nibble first in each pair, while the one-argument toHex
 * writes high nibble first.
 */
package com.lorsalix.uslink.util.bytes;

import com.lorsalix.uslink.core.Asserts;

/**
 * 将各种内建类型编码为字节序
 * 解码相同类型的字节序
 * 采用小端字节序
 */
public class ByteCodec
{

    ///////////////////////////////////////////////////////////////////////////
    // 字节序列化
    ///////////////////////////////////////////////////////////////////////////

    // 写入基本类型到字节序
    public static void writeBoolean(boolean data, byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 1);
        // A size below the type width throws IllegalArgumentException before anything is written;
        // every write and read below repeats this check for its own width.
        if(size < 1)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // true is stored as 1 and false as 0; readBoolean treats any non-zero byte as true.
        buffer[offset] = (byte)(data?1:0);
    }
    public static void writeByte(byte data, byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 1);
        if(size < 1)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }
        buffer[offset] = data;
    }
    public static void writeShort(short data, byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 2);
        if(size < 2)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // Least significant byte first: 0x1234 is stored as 0x34 then 0x12.
        buffer[offset+0]    =   (byte)(data>>0  & 0xff);
        buffer[offset+1]    =   (byte)(data>>8  & 0xff);
    }
    public static void writeInt(int data, byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 4);
        if(size < 4)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // e.g. 0x12345678 becomes 78 56 34 12; the & 0xff keeps only the byte that the shift moved
        // down.
        buffer[offset+0]    =   (byte)(data>>0  & 0xff);
        buffer[offset+1]    =   (byte)(data>>8  & 0xff);
        buffer[offset+2]    =   (byte)(data>>16 & 0xff);
        buffer[offset+3]    =   (byte)(data>>24 & 0xff);
    }
    public static void writeLong(long data, byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 8);
        if(size < 8)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // Same little-endian order over eight bytes; the shifts use long arithmetic, so bits 32 to
        // 63 are reached.
        buffer[offset+0]     =   (byte)(data>>0  & 0xff);
        buffer[offset+1]     =   (byte)(data>>8  & 0xff);
        buffer[offset+2]     =   (byte)(data>>16 & 0xff);
        buffer[offset+3]     =   (byte)(data>>24 & 0xff);
        buffer[offset+4]     =   (byte)(data>>32 & 0xff);
        buffer[offset+5]     =   (byte)(data>>40 & 0xff);
        buffer[offset+6]     =   (byte)(data>>48 & 0xff);
        buffer[offset+7]     =   (byte)(data>>56 & 0xff);
    }
    public static void writeFloat(float data, byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 4);
        if(size < 4)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // The IEEE 754 bit pattern goes out as an int; floatToIntBits collapses every NaN to one
        // canonical pattern.
        int _int = Float.floatToIntBits(data);
        writeInt(_int, buffer, offset, size);
    }
    public static void writeDouble(double data, byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 8);
        if(size < 8)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // Likewise for double, with doubleToLongBits mapping every NaN to one canonical pattern.
        long _lng = Double.doubleToLongBits(data);
        writeLong(_lng, buffer, offset, size);
    }
    public static void writeChar(char data, byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 2);
        if(size < 2)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // The char's 16-bit code unit is written as a little-endian short.
        writeShort((short)data, buffer, offset, size);
    }
    public static void writeChars(char[] data, int data_offset, int data_count, byte[] buffer, int offset, int size)
    {
        // Two bytes are needed per char; e.g. 3 chars need size 6.
        Asserts.check(size >= data_count*2);
        if(size < data_count*2)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        for (int i = 0; i < data_count; i++)
        {
            // Char i goes to offset+2i and is told the remaining room size-2i, which is at least 2
            // for every i below data_count once the check above has passed.
            writeChar(data[data_offset+i], buffer, offset+i*2, size-i*2);
        }
    }

    // 从字节序读取基本类型
    public static boolean readBoolean(byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 1);
        if(size < 1)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        return buffer[offset]==0?false:true;
    }
    public static byte readByte(byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 1);
        if(size < 1)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        return buffer[offset];
    }
    public static short readShort(byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 2);
        if(size < 2)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // Each byte is sign-extended when widened, so the masks drop the extra bits: bytes 0xFF,
        // 0x01 give 0x00FF | 0x0100 = 0x01FF.
        return (short)((((short)buffer[offset+0] << 0) & 0xff)   |
                       (((short)buffer[offset+1] << 8) & 0xff00));
    }
    public static int readInt(byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 4);
        if(size < 4)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // Same masking over four bytes; the top mask keeps bit 31, so 00 00 00 80 reads as
        // Integer.MIN_VALUE.
        return ((buffer[offset+0] << 0) & 0xff)          |
               ((buffer[offset+1] << 8) & 0xff00)        |
               ((buffer[offset+2] << 16) & 0xff0000)     |
               ((buffer[offset+3] << 24) & 0xff000000);
    }
    public static long readLong(byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 8);
        if(size < 8)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // Each byte is cast to long before shifting so shifts of 32 and above act on 64 bits; the
        // L-suffixed masks keep the upper bytes.
        return (((long)buffer[offset+0] << 0) & 0xff)            |
               (((long)buffer[offset+1] << 8) & 0xff00)          |
               (((long)buffer[offset+2] << 16) & 0xff0000)       |
               (((long)buffer[offset+3] << 24) & 0xff000000L)    |
               (((long)buffer[offset+4] << 32) & 0xff00000000L)  |
               (((long)buffer[offset+5] << 40) & 0xff0000000000L)|
               (((long)buffer[offset+6] << 48) & 0xff000000000000L)|
               (((long)buffer[offset+7] << 56) & 0xff00000000000000L);
    }
    public static float readFloat(byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 4);
        if(size < 4)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        return Float.intBitsToFloat(readInt(buffer, offset, size));
    }
    public static double readDouble(byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 8);
        if(size < 8)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        return Double.longBitsToDouble(readLong(buffer,offset,size));
    }
    public static char readChar(byte[] buffer, int offset, int size)
    {
        Asserts.check(size >= 2);
        if(size < 2)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // The short's bits are reinterpreted as an unsigned 16-bit char, so bytes FF FF give char
        // 0xFFFF rather than a negative value.
        return (char)readShort(buffer,offset,size);
    }
    public static boolean readChars(byte[] buffer, int offset, int size, char[] data, int data_offset, int data_count)
    {
        Asserts.check(size >= 2);
        if(size < 2)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        // The whole size is decoded: size 6 yields 3 chars, and with size 7 the loop condition
        // skips the odd trailing byte.
        int count = size/2;

        Asserts.check(count <= data_count);
        // data must have room for every decoded char from data_offset on; the method returns true
        // whenever it does not throw.
        if(count > data_count)
        {
            throw new IllegalArgumentException("The buffer size is smaller!");
        }

        for (int i = 0; i+1 < size; i+=2)
        {
            data[i/2+data_offset] = readChar(buffer, offset+i, size-i);
        }

        return true;
    }

    // 每个字节先写低半字节，再写高半字节
    public static String toHex(byte[] buffer, int offset, int size)
    {
        // Two ASCII characters are produced per input byte.
        byte[] data = new byte[size*2];

        for (int i = 0; i < size; i++)
        {
            // Masking after the shift keeps each nibble in 0 to 15, even for negative bytes.
            byte low    = (byte)((buffer[offset+i]>>0)&0x0f);
            byte high   = (byte)((buffer[offset+i]>>4)&0x0f);

            if(low >= 0 && low <= 9)
            {
                // 0x30 is '0'; values 10 to 15 become 'A' to 'F'.
                low += 0x30;
            }
            else
            {
                low -= 10;
                low += (byte)'A';
            }

            if(high >= 0 && high <= 9)
            {
                high += 0x30;
            }
            else
            {
                high -= 10;
                high += (byte)'A';
            }

            // Low nibble first: byte 0x1F becomes "F1", the order fromHex and parseHexInto read
            // back.
            data[i*2+0] = low;
            data[i*2+1] = high;
        }

        return new String(data);
    }

    public static byte[]  fromHex(String data)
    {
        // Null, empty or odd-length text yields null instead of an array.
        if(StringUtils.isNullOrEmpty(data))
        {
            return null;
        }

        if(data.length()%2 != 0)
        {
            return null;
        }

        byte[] buffer = new byte[data.length()/2];

        for (int i = 0; i < data.length(); i+=2)
        {
            // The first character of each pair ends up as the low nibble and the second as the
            // high nibble, as the shifts below show.
            char nibble_high    = data.charAt(i+0);
            char nibble_low     = data.charAt(i+1);

            // Upper and lower case hex digits are both accepted; any other character makes the
            // whole parse return null.
            if(nibble_high >= '0' && nibble_high <= '9')
            {
                nibble_high -= '0';
            }
            else if(nibble_high >= 'A' && nibble_high <= 'F')
            {
                nibble_high += 10;
                nibble_high -= 'A';
            }
            else if(nibble_high >= 'a' && nibble_high <= 'f')
            {
                nibble_high += 10;
                nibble_high -= 'a';
            }
            else
            {
                Asserts.check(false);
                return null;
            }

            if(nibble_low >= '0' && nibble_low <= '9')
            {
                nibble_low -= '0';
            }
            else if(nibble_low >= 'A' && nibble_low <= 'F')
            {
                nibble_low += 10;
                nibble_low -= 'A';
            }
            else if(nibble_low >= 'a' && nibble_low <= 'f')
            {
                nibble_low += 10;
                nibble_low -= 'a';
            }
            else
            {
                Asserts.check(false);
                return null;
            }

            // e.g. "F1" gives low nibble 15 and high nibble 1, that is byte 0x1F, undoing the
            // three-argument toHex.
            buffer[i/2]  = (byte)((nibble_high<<0)&0x0f);
            buffer[i/2] |= (byte)((nibble_low<<4)&0xf0);
        }

        return buffer;
    }

    public static boolean parseHexInto(String data, byte[] buffer)
    {
        // Decodes like fromHex but into a caller-supplied array whose length must be exactly half
        // the text length; a length mismatch returns false before anything is written.
        if(StringUtils.isNullOrEmpty(data))
        {
            return false;
        }

        if(data.length()%2 != 0)
        {
            return false;
        }

        if(null == buffer)
        {
            return false;
        }

        if(buffer.length != data.length()/2)
        {
            return false;
        }

        for (int i = 0; i < data.length(); i+=2)
        {
            char nibble_high    = data.charAt(i+0);
            char nibble_low     = data.charAt(i+1);

            if(nibble_high >= '0' && nibble_high <= '9')
            {
                nibble_high -= '0';
            }
            else if(nibble_high >= 'A' && nibble_high <= 'F')
            {
                nibble_high += 10;
                nibble_high -= 'A';
            }
            else if(nibble_high >= 'a' && nibble_high <= 'f')
            {
                nibble_high += 10;
                nibble_high -= 'a';
            }
            else
            {
                Asserts.check(false);
                return false;
            }

            if(nibble_low >= '0' && nibble_low <= '9')
            {
                nibble_low -= '0';
            }
            else if(nibble_low >= 'A' && nibble_low <= 'F')
            {
                nibble_low += 10;
                nibble_low -= 'A';
            }
            else if(nibble_low >= 'a' && nibble_low <= 'f')
            {
                nibble_low += 10;
                nibble_low -= 'a';
            }
            else
            {
                // Bytes decoded before an invalid character remain written in buffer when false is
                // returned.
                Asserts.check(false);
                return false;
            }

            buffer[i/2]  = (byte)((nibble_high<<0)&0x0f);
            buffer[i/2] |= (byte)((nibble_low<<4)&0xf0);
        }

        return true;
    }

    public static String toHex(byte[] buffer)
    {
        StringBuilder strbuf = new StringBuilder();

        // Null and empty input both give the empty string.
        if(buffer == null || buffer.length == 0)
        {
            return "";
        }

        for (int i = 0; i < buffer.length; i++)
        {
            // & 0xFF makes the byte unsigned so toHexString gives at most two digits; a single
            // digit gets a leading 0, so 0x0A becomes "0A".
            String s = Integer.toHexString(buffer[i] & 0xFF);

            if(s.length() == 1)
            {
                strbuf.append(0);
            }

            // Each byte is written high nibble first in upper case, the opposite pair order to the
            // three-argument toHex.
            strbuf.append(s.toUpperCase());
        }

        return strbuf.toString();
    }
}

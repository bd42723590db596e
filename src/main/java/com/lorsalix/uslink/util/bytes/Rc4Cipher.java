/*
 * Runs the RC4 stream cipher over a byte array. setKey and setData must be called before crypt,
 * which rebuilds the 256-entry state from the key on each call and XORs the keystream into a new
 * array. Because every call restarts the keystream, running crypt on its own output with the same
 * key restores the data.
 */
package com.lorsalix.uslink.util.bytes;

/**
 * RC4加密
 *
 */
public class Rc4Cipher
{
    private byte[] key;
    private byte[] data;

    private static final int STATE_SIZE = 256;


    public void setKey(byte [] key)
    {
        this.key = key;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public byte[] crypt()
    {
        //初始化置换数组
        int[] state = new int[STATE_SIZE];
        byte[] key = new byte[STATE_SIZE];

        for (int i = 0; i < STATE_SIZE; i++)
            state[i] = i;

        // Repeats the key cyclically to fill 256 bytes; an empty key makes the modulo throw
        // ArithmeticException.
        for (int i = 0; i < STATE_SIZE; i++)
            key[i] = this.key[(i % (this.key.length))];

        int iJ = 0;
        for (int i = 0; i < STATE_SIZE; i++)
        {
            //根据密钥打乱S-box
            iJ = (iJ + state[i] + (key[i] & 0xff)) % STATE_SIZE;
            int x = state[i];
            state[i] = state[iJ];
            state[iJ] = x;
        }

        // The output has the data's length, and the data array itself is not written.
        byte[] result = new byte[data.length];

        int iI = 0;
        iJ = 0;

        //RC4加密
        for (int n = 0; n < data.length; n++)
        {
            iI = (iI + 1) % STATE_SIZE;
            iJ = (iJ + state[iI] % STATE_SIZE) % STATE_SIZE;
            int x = state[iI];
            state[iI] = state[iJ];
            state[iJ] = x;
            result[n] = (byte) (state[((state[iI] + state[iJ] % STATE_SIZE) % STATE_SIZE)] ^ data[n]);
        }

        return result;
    }
}

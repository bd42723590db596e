/*
 * Implements the RC4 stream cipher: setKey runs the key schedule into Box and copies it to
 * m_StreamState, and process XORs data with keystream drawn from m_StreamState. process changes
 * m_StreamState, so encrypting and then decrypting with one instance needs copyState between the
 * two calls to start again from the keyed state.
 */
package com.lorsalix.uslink.crypto;

public class Rc4Cipher {

    private final int STATE_SIZE = 0x100;

    private char Box[] = new char[STATE_SIZE];
    private char m_StreamState[] = new char[STATE_SIZE];
    private boolean bReady = false;

    /**
     * Key bytes are read as unsigned and reused in turn, and an empty key throws on pbPassword[0].
     * Example: the first step with key byte 0x41 sets m_Key_Mod to 0 + 65 + 0 = 65 and swaps
     * Box[0] with Box[65].
     */
    public void setKey(byte[] pbPassword) {
        for(int nCnt1 = 0; nCnt1 < STATE_SIZE; ++nCnt1) {
            Box[nCnt1] = (char) (nCnt1 % STATE_SIZE);
        }
        int nPasLen = pbPassword.length;
        int m_Key_Mod = 0;
        for(int nCnt2 = 0, nPasPos = 0; nCnt2 < STATE_SIZE; ++nCnt2) {
            char c = Box[nCnt2];
            m_Key_Mod += (pbPassword[nPasPos] & 0xFF) + c;
            m_Key_Mod %= STATE_SIZE;
            Box[nCnt2] = Box[m_Key_Mod];
            Box[m_Key_Mod] = c;
            nPasPos = (nPasPos + 1) % nPasLen;
        }
        bReady = true;
        copyState();
    }

    /**
     * Only the low 8 bits of each char count because the sum is reduced modulo 256, so the chars
     * 0x41 and 0x141 act the same.
     */
    public void setKey(char[] pbPassword) {
        for(int nCnt1 = 0; nCnt1 < STATE_SIZE; ++nCnt1) {
            Box[nCnt1] = (char) (nCnt1 % STATE_SIZE);
        }

        int nPasLen = pbPassword.length;
        int m_Key_Mod = 0;
        for(int nCnt2 = 0, nPasPos = 0; nCnt2 < STATE_SIZE; ++nCnt2) {
            char c = Box[nCnt2];
            m_Key_Mod += pbPassword[nPasPos] + c;
            m_Key_Mod %= STATE_SIZE;
            Box[nCnt2] = Box[m_Key_Mod];
            Box[m_Key_Mod] = c;
            nPasPos = (nPasPos + 1) % nPasLen;
        }
        bReady = true;
        copyState();
    }

    public boolean isReady() {
        return bReady;
    }

    // Resets the stream state to the state produced by the key schedule
    public boolean copyState() {
        if(!bReady) {
            return false;
        }

        System.arraycopy(Box, 0, m_StreamState, 0, STATE_SIZE);
        return true;
    }

    /**
     * nSize must not exceed the length of either array. pSrc and pDst may be the same array,
     * because each byte is read before its slot is written. Before any setKey the state is all
     * zeros, so the output equals the input.
     */
    public void process(byte[] pSrc, byte[] pDst, int nSize) {
        if(pSrc == null) {
            throw new java.lang.IllegalArgumentException("invalid pSrc");
        }
        if(pDst == null) {
            throw new java.lang.IllegalArgumentException("invalid pDst");
        }
        if(nSize <= 0) {
            throw new java.lang.IllegalArgumentException("invalid nSize");
        }

        // x and y restart at 0 on each call, while the permutation carries over from earlier
        // calls.
        int x = 0, y = 0;
        for(int n = 0; n < nSize; ++n) {
            ++x;
            x %= STATE_SIZE;
            y += m_StreamState[x];
            y %= STATE_SIZE;
            char c = m_StreamState[x];
            m_StreamState[x] = m_StreamState[y];
            m_StreamState[y] = c;
            int k = (m_StreamState[x] + m_StreamState[y]) % STATE_SIZE;
            int ic = (pSrc[n] & 0xff);
            pDst[n] = (byte) (ic ^ m_StreamState[k]);
        }
    }
}

/*
 * Wraps an MD5 MessageDigest engine behind the Hasher contract and keeps a 16-byte digest buffer
 * that is filled lazily. update and the typed put overloads feed the engine and set dirty;
 * getDigest, toString and isNonZero finalize into the buffer only when dirty, and since
 * MessageDigest.digest resets the engine, later updates begin a new hash. The byte-array put,
 * setFromHex and copyFrom overwrite the buffer directly and clear dirty. Static helpers hash
 * arrays, strings and files in one call, and instances are ordered by digest bytes through a
 * shared comparator.
 */
package com.lorsalix.uslink.util.bytes;

import com.lorsalix.uslink.core.Asserts;
import com.lorsalix.uslink.core.Copyable;
import com.lorsalix.uslink.core.Duplicable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;

public class Md5Digest
    implements Cloneable, Comparable, Hasher, Copyable, Duplicable
{
    /**
     * Current digest value, replaced by finalizeDigest or by the direct setters.
     */
    private byte[]			digest = new byte[16];
    MessageDigest			md5;
    /**
     * True once data has been fed since the last finalization or direct set; tells getDigest the
     * engine holds pending input.
     */
    boolean					dirty;

    public static byte[]	digest( byte[] buff)
    {
        Md5Digest digest = new Md5Digest();

        digest.reset();
        try{
            // A null buff throws NullPointerException inside the try, which the catch turns into a
            // null result.
            digest.update( buff, 0, buff.length );
            return digest.getDigest();
        }
        catch( Exception e )
        {
            return null;
        }
    }

    public static byte[]	digest( String str)
    {
        Md5Digest digest = new Md5Digest();

        digest.reset();
        try{
            // The string is hashed as its UTF-8 bytes with no length prefix, unlike the instance
            // put(String).
            byte[] buff = str.getBytes( "utf-8" );
            digest.update( buff, 0, buff.length );
            return digest.getDigest();
        }
        catch( Exception e )
        {
            return null;
        }
    }

    public static String	digestHex( String str )
    {
        // The one-argument toHex gives high-nibble-first text, unlike toString; a null digest
        // gives an empty string.
        return ByteCodec.toHex(digest( str ));
    }

    public static String	digestHex( byte[] buff )
    {
        return ByteCodec.toHex( digest( buff ) );
    }

    public static byte[] digest( File file )
    {
        // A missing file returns null, and any later failure, including an I/O error, is also
        // reported as null.
        if( !file.exists() ) {
            return null;
        }

        FileInputStream in = null;
        try
        {
            in = new FileInputStream( file );
            // The whole file is mapped read-only and fed to a separate MessageDigest, so no
            // instance state is involved.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);

            return md5.digest();
        }
        catch( Exception e )
        {
            return null;
        }
        finally
        {
            // Closing the stream also closes its channel; a close failure is ignored and leaves
            // the result unchanged.
            if(null != in)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {

                }
            }
        }
    }

    public static String digestHex( File file )
    {
        return ByteCodec.toHex(digest( file ));
    }

    public Md5Digest()
    {
        try{
            md5 = MessageDigest.getInstance ("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            Asserts.check(false);
        }
        dirty = false;
    }

    //----------------------------------
    // Interface: Hasher
    //----------------------------------

    /*! 判断哈希值是否非零
    @return 如果为非零哈希值，则返回TRUE; 否则返回FALSE
    */
    @Override
    public boolean	isNonZero()
    {
        Asserts.check( digest!=null );
        // Goes through getDigest, so pending data is finalized first; an all-zero value counts as
        // zero.
        return !ByteArrays.allEqualTo( getDigest(), (byte)0 );
    }

    /*! 复位算法状态至初始态
    */
    @Override
    public void		reset()
    {
        // The stored value is handed to ByteArrayUtils.fillBytes with zero and the engine is
        // reset, so no earlier input remains pending.
        ByteArrayUtils.fillBytes( digest, (byte)0 );
        md5.reset();
        dirty = false;
    }

    /*! 获取摘要长度
    @return 摘要长度 (单位：字节)
    */
    @Override
    public int		length()
    {
        return digestLength();
    }

    /*! 用缓冲区中给定的摘要值设置当前摘要
    @return 设置成功返回TRUE; 否则返回FALSE
    */
    @Override
    public boolean	put( byte[] buff, int offset, int length )
    {
        Asserts.check( buff!=null );
        if( buff==null ) {
            return false;
        }

        // Only a full 16-byte MD5 value is accepted; e.g. length 16 at offset 4 needs a buffer of
        // at least 20 bytes.
        Asserts.check( length==16 );
        if( length != 16 ) {
            return false;
        }

        Asserts.check( offset+length <= buff.length );
        if( offset+length > buff.length )
        {
            return false;
        }

        if( !ByteCopy.copyRange( digest, 0, buff, offset, length ) )
        {
            return false;
        }
        // Clearing dirty keeps getDigest from replacing the value just set.
        dirty = false;

        return true;
    }

    @Override
    public byte[]	getDigest()
    {
        // Finalizing only when dirty lets repeated calls return the same value without hashing
        // again.
        if( dirty )
        {
            finalizeDigest();
            dirty = false;
        }

        // The internal array itself is returned, so a caller that modifies it changes this
        // object's digest.
        return digest;
    }

    @Override
    public boolean	update( byte[] buff, int offset, int length )
    {
        if( buff == null ) {
            return false;
        }

        if( offset < 0 ) {
            return false;
        }

        // Empty input is rejected and leaves dirty unchanged.
        if( length <= 0 ) {
            return false;
        }

        if( (offset+length) > buff.length ) {
            return false;
        }

        md5.update( buff, offset, length );
        dirty = true;

        return true;
    }

    @Override
    public boolean	put( boolean data )
    {
        // Each typed put encodes its value with ByteCodec's little-endian layout and hashes those
        // bytes; e.g. put(1) as an int hashes 01 00 00 00.
        byte[] buff = new byte[1];

        try{
            ByteCodec.writeBoolean( data, buff, 0, buff.length );
        }
        catch( Exception e )
        {
            return false;
        }

        return update( buff, 0, buff.length );
    }

    @Override
    public boolean	put( byte data )
    {
        byte[] buff = new byte[1];

        try{
            ByteCodec.writeByte( data, buff, 0, buff.length );
        }
        catch( Exception e )
        {
            return false;
        }

        return update( buff, 0, buff.length );
    }

    @Override
    public boolean	put( short data )
    {
        byte[] buff = new byte[2];

        try{
            ByteCodec.writeShort( data, buff, 0, buff.length );
        }
        catch( Exception e )
        {
            return false;
        }

        return update( buff, 0, buff.length );
    }

    @Override
    public boolean	put( int data )
    {
        byte[] buff = new byte[4];

        try{
            ByteCodec.writeInt( data, buff, 0, buff.length );
        }
        catch( Exception e )
        {
            return false;
        }

        return update( buff, 0, buff.length );
    }

    @Override
    public boolean	put( long data )
    {
        byte[] buff = new byte[8];

        try{
            ByteCodec.writeLong( data, buff, 0, buff.length );
        }
        catch( Exception e )
        {
            return false;
        }

        return update( buff, 0, buff.length );
    }

    @Override
    public boolean	put( float data )
    {
        byte[] buff = new byte[4];

        try{
            ByteCodec.writeFloat( data, buff, 0, buff.length );
        }
        catch( Exception e )
        {
            return false;
        }

        return update( buff, 0, buff.length );
    }

    @Override
    public boolean	put( double data )
    {
        byte[] buff = new byte[8];

        try{
            ByteCodec.writeDouble( data, buff, 0, buff.length );
        }
        catch( Exception e )
        {
            return false;
        }

        return update( buff, 0, buff.length );
    }

    @Override
    public boolean	put( char data )
    {
        byte[] buff = new byte[2];

        try{
            ByteCodec.writeChar( data, buff, 0, buff.length );
        }
        catch( Exception e )
        {
            return false;
        }

        return update( buff, 0, buff.length );
    }

    @Override
    public boolean	put( String data )
    {
        Asserts.check( data!=null );
        if( data==null ) {
            return false;
        }

        try{
            byte[] buff = data.getBytes( "utf-8" );
            Asserts.check( buff.length < 65535 );
            // The UTF-8 byte count goes in first as a two-byte little-endian prefix, so "ab"
            // hashes as 02 00 61 62 and "ab" then "c" differs from "a" then "bc".
            put( (short)buff.length );

            // An empty string still contributes its 00 00 prefix.
            if( buff.length <= 0 ) {
                return true;
            } else {
                return update( buff, 0, buff.length );
            }
        }
        catch( Exception e )
        {
            return false;
        }
    }

    //----------------------------------
    // Self
    //----------------------------------

    public boolean setFromHex( String hex )
    {
        // parseHexInto needs exactly 32 characters for the 16-byte buffer, read low nibble first
        // as toString writes them, so setFromHex(d.toString()) restores d's value.
        dirty = false;
        return ByteCodec.parseHexInto(hex, digest);
    }

    @Override
    public String	toString()
    {
        if( dirty )
        {
            finalizeDigest();
            dirty = false;
        }

        // The three-argument toHex writes each byte low nibble first, e.g. 0x1F as "F1".
        return ByteCodec.toHex( digest, 0, digest.length );
    }


    // 浅拷贝：与原对象共享摘要缓冲区和MessageDigest
    public Md5Digest		cloneState()
    {
        Md5Digest	cloned = null;

        try{
            cloned = new Md5Digest();
            // The copy shares the digest array and the engine, so updating or resetting either
            // object affects the other.
            cloned.digest = this.digest;
            cloned.md5 = this.md5;
            cloned.dirty = this.dirty;
        }
        catch(Exception e)
        {
        }

        return cloned;
    }

    //----------------------------------
    // Interface: Duplicable
    //----------------------------------

    @Override
    public Duplicable duplicate()
    {
        // duplicate yields an independent copy of the value, whereas clone shares state through
        // cloneState.
        return copyDigest();
    }

    //----------------------------------
    // Interface: Cloneable
    //----------------------------------

    @Override
    public Object	clone() throws CloneNotSupportedException
    {
        return cloneState();
    }

    // 复制摘要值到新对象
    public Md5Digest		copyDigest()
    {
        // The new object has its own engine and buffer; only this object's finalized value is
        // copied, not its pending input.
        Md5Digest	cloned = new Md5Digest();

        if( cloned.copyFrom( this ) )
        {
            return cloned;
        }

        return null;
    }

    //----------------------------------
    // Interface: Comparable
    //----------------------------------
    public static Md5Comparator COMPARATOR = new Md5Comparator();
    /**
     * Both digests are 16 bytes, so ByteArrays.compare decides by byte content, comparing bytes as
     * signed values.
     */
    public static class Md5Comparator implements Comparator
    {
        @Override public int compare(Object obj1, Object obj2)
        {
            return compareDigests((Md5Digest)obj1, (Md5Digest)obj2);
        }

        public int compareDigests( Md5Digest digest1, Md5Digest digest2 )
        {
            // getDigest finalizes either side that has pending input before comparing.
            return ByteArrays.compare( digest1.getDigest(), digest2.getDigest() );
        }
    }

    @Override
    public int compareTo(Object obj)
    {
        // An argument that is not an Md5Digest fails the cast with ClassCastException.
        return compareWith((Md5Digest)obj);
    }

    public int compareWith( Md5Digest that )
    {
        Asserts.check( that!=null );

        return COMPARATOR.compareDigests( this, that );
    }

    //----------------------------------
    // Interface: Copyable
    //----------------------------------

    @Override
    public boolean		copyFrom( Copyable rhs )
    {
        // Null resets this object and reports failure.
        if( rhs==null ) {
            reset();
            return false;
        }

        Md5Digest	source = (Md5Digest)rhs;

        // getDigest finalizes the source if it is dirty, then its 16 bytes are copied into this
        // object's buffer.
        ByteCopy.copyPrefix( this.digest, source.getDigest(), digestLength() );
        dirty = false;

        return true;
    }

    /*! 判断摘要的长度
    @return 摘要长度，单位为字节
    */
    public static int		digestLength()
    {
        return 16;
    }

    private boolean finalizeDigest()
    {
        // MessageDigest.digest completes the hash and resets the engine, so the next update starts
        // a new hash.
        byte[]	result = md5.digest();

        Asserts.check( result!=null );
        Asserts.check( result.length==16 );

        if( !ByteCopy.copyPrefix( digest, result, digest.length ) )
        {
            return false;
        }

        return true;
    }
}

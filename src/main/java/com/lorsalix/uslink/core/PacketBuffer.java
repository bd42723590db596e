/*
 * Serialises typed values into a fixed-size byte array through one cursor that reads and writes
 * share: each put or get checks the bounds, moves the bytes through ByteCodec and advances
 * position by the value's width. Variable-length data is written as a 4-byte length followed by
 * the bytes, with -1 standing for null. After a series of puts, rewind the buffer, then read the
 * values back with the matching gets in the same order.
 */
package com.lorsalix.uslink.core;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;

import com.lorsalix.uslink.util.bytes.ByteCodec;

public class PacketBuffer {

	/**
	 * Backing array; it is never resized, so capacity is fixed at creation.
	 */
	private byte[] data;
	/**
	 * Index of the next byte to read or write, from 0 up to data.length.
	 */
	private int    position;
	
	private PacketBuffer(){
	
	}
	
	/**
	 * Gives null rather than throwing for a zero or negative length.
	 */
	public static PacketBuffer allocate(int length){
		if(length<=0)
			return null;
		PacketBuffer p=new PacketBuffer();
		p.data=new byte[length];
		p.position=0;
		return p;
	}
	
	/**
	 * Uses src itself, not a copy, so writes through this buffer change the caller's array and the
	 * other way round.
	 */
	public static PacketBuffer wrap(byte[] src){
        if(src==null) return null;
		if(src.length==0) return null;
		PacketBuffer p=new PacketBuffer();
		p.data=src;
		p.position=0;
		return p;
	}

	public int getPosition(){
		return position;
	}
	
	/**
	 * Only the cursor moves and the contents stay, so rewinding after writes lets them be read
	 * back.
	 */
	public void rewind(){
		position=0;
	}
	
	public int capacity(){
		
		return data.length;
		
	}
	/**
	 * Every typed accessor throws BufferUnderflowException when the value would run past the end.
	 * This holds for writes as well as reads, and position is left unchanged when it throws.
	 */
	public void putByte(byte i){
		if(position+1>data.length) 
		   throw new BufferUnderflowException();		
		data[position]=i;
		position+=1;
	}
	public byte   getByte(){
		if(position+1>data.length)
			throw new BufferUnderflowException();
		byte i= data[position];
		position+=1;
		return i;
	}
	public void putBoolean(boolean i){
		if(position+1>data.length) 
			   throw new BufferUnderflowException();		
		 ByteCodec.writeBoolean(i, data, position,1);
			position+=1;
		
	}	
	public boolean   getBoolean(){
		if(position+1>data.length) 
			   throw new BufferUnderflowException();
			boolean  i= ByteCodec.readBoolean(data, position, 1);
			position+=1;
			return i; 
	
	}
	public void putChar(char i){
	    if(position+2>data.length)
	        throw new BufferUnderflowException();
	    ByteCodec.writeChar(i, data, position, 2);    
	    position+=2;
	}
	public char getChar() {
        if(position+2>data.length)
            throw new BufferUnderflowException();
        char i= ByteCodec.readChar(data, position, 2);
        position+=2;
        return i;
    }
	
	public void putShort(short i){
	    if(position+2>data.length)
            throw new BufferUnderflowException();
        ByteCodec.writeShort(i, data, position, 2);
        position+=2;
	}
	public short  getShort(){
		if(position+2>data.length)
            throw new BufferUnderflowException();
        short  i= ByteCodec.readShort(data, position, 2);
        position+=2;
        return i;
	}
	public void putInt(int i){
		if(position+4>data.length)
            throw new BufferUnderflowException();
        ByteCodec.writeInt(i, data, position, 4);
        position+=4; 
	}
	public int getInt(){
		if(position+4>data.length)
	        throw new BufferUnderflowException();
	    int i= ByteCodec.readInt(data, position, 4);
	    position+=4;
	    return i;		
	}
	public void putFloat(float i){
		if(position+4>data.length)
            throw new BufferUnderflowException();
        ByteCodec.writeFloat(i, data, position, 4);
        position+=4;	
	}
	public float getFloat(){
		if(position+4>data.length)
	        throw new BufferUnderflowException();
	    float i= ByteCodec.readFloat(data, position, 4);
	    position+=4;
	    return i;		
	}
	public void putLong(long i){
		if(position+8>data.length)
            throw new BufferUnderflowException();
        ByteCodec.writeLong(i, data, position, 8);
        position+=8;      
	}
	public long getLong(){
		if(position+8>data.length)
            throw new BufferUnderflowException();
        long i= ByteCodec.readLong(data, position, 8);
        position+=8;
        return i;      
	}
	public void putDouble(double i){
		if(position+8>data.length)
            throw new BufferUnderflowException();
        ByteCodec.writeDouble(i, data, position, 8);
        position+=8;	
	}
	public double getDouble(){
		if(position+8>data.length)
	        throw new BufferUnderflowException();
	    double i= ByteCodec.readDouble(data, position, 8);
	    position+=8;
	    return i;		
	}
	
	//when src==null put -1
	public void putByteArray(byte[] src){
		if(src==null) putInt(-1);
		else
		{
			// The length prefix and the payload are checked together before anything is written,
			// so a short buffer fails before the prefix goes in; for example, 3 bytes need 7 free
			// bytes.
			if(position+4+src.length>data.length)
              throw new BufferUnderflowException();
		      putInt(src.length);
		      System.arraycopy(src, 0, data, position,src.length);
		      position+=src.length;
		}
	}
	public byte[]  getBytes(){
		// Reads the 4-byte prefix, and -1 gives null. Any other negative length, or one larger
		// than the bytes left, throws after the prefix has already been consumed.
		int len=getInt();
		if(len==-1) return null;
		if(len<0 || len>data.length-position)
			throw new BufferUnderflowException();
		byte[] src=new byte[len];
		System.arraycopy(data, position,src, 0, len);
	    position+=len;
		return src;
	}
	
	//when string==null put -1 
	public void putString(String string) {
		if(string==null) putInt(-1);
		else{
			try {
				// The prefix counts UTF-8 bytes, not characters: a two-byte character such as é
				// gives a length of 2.
				putByteArray(string.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}
		}
	}

	public String getString() {
		String s=null;
		byte[] src=getBytes();  
        if(src==null) return null;   
		try {
			s= new String(src,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}
	/**
	 * Copies len raw bytes with no length prefix. off and len are checked for sign and len against
	 * the space left, while the bounds of src are left to System.arraycopy, which throws
	 * IndexOutOfBoundsException without moving position.
	 */
	public void putBytesRange(byte[] src , int off , int len){
		if(src==null) throw new NullPointerException();
		if(off<0) throw new BufferUnderflowException();
		if(len<0) throw new BufferUnderflowException();
		if(position+len>data.length)
			throw new BufferUnderflowException();
		System.arraycopy(src, off, data, position, len);
		position+=len;
	}
	
	public void getBytesRange(byte[] dst , int off , int len){
		if(dst==null) throw new NullPointerException();
		if(off<0) throw new BufferUnderflowException();
		if(len<0) throw new BufferUnderflowException();
		if(position+len>data.length)
			throw new BufferUnderflowException();
		System.arraycopy(data, position, dst, off, len);
		position+=len;	
	}
	
	/**
	 * Fills dst completely, so the buffer must have dst.length bytes left.
	 */
	public void getBytesInto(byte[] dst){
		if(dst==null) throw new NullPointerException();
		getBytesRange(dst,0,dst.length);
	}
	
	/**
	 * Copies by absolute offset, ignoring position and leaving it where it is; for example,
	 * slice(4, 2) returns bytes 4 and 5.
	 */
	public byte[] slice(int off,int len){
		if(data==null) throw new NullPointerException();
		if(off+len>data.length)
			throw new BufferUnderflowException();
	    byte[]  s=new byte[len];
	    System.arraycopy(data, off, s, 0, len);
		return s;
		
	}
	
}

/*
 * Declares a hashing contract: typed put overloads and update feed data, getDigest yields the
 * result, length gives its size and reset starts over. The byte-array put differs from the other
 * puts, since it sets the digest value from a buffer instead of hashing it.
 */
package com.lorsalix.uslink.util.bytes;

public interface Hasher
{
	//////////////////////////////////////////////////////////
	// 键入数据
	//////////////////////////////////////////////////////////

	/*! 用缓冲区中给定的摘要值设置当前摘要
	*/
	public boolean	put( byte[] buff, int offset, int length );
	public boolean	put( boolean data );
	public boolean	put( byte data );
	public boolean	put( short data );
	public boolean	put( int data );
	public boolean	put( long data );
	public boolean	put( float data );
	public boolean	put( double data );
	public boolean	put( char data );
	public boolean	put( String data );

	/**
	 * update is the entry point for raw bytes to be hashed.
	 */
	public boolean	update( byte[] buff, int offset, int length );

	/*! 判断哈希值是否非零
	@return 如果为非零哈希值，则返回TRUE; 否则返回FALSE
	*/
	public boolean	isNonZero();

	/*! 复位算法状态至初始态
	*/
	public void		reset();

	/*! 获取摘要长度
	@return 摘要长度 (单位：字节)
	*/
	public int		length();

	/*! 获取摘要
	@return 摘要
	*/
	public byte[]	getDigest();


}

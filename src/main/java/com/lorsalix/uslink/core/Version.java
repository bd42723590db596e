/*
 * Holds a major and minor version pair ordered by the shared static comparator, which compares
 * major first and then minor. Copies come from Object.clone, since both fields are primitives.
 */
package com.lorsalix.uslink.core;

import java.util.Comparator;

/**
 * 组件的版本信息
 * 版本信息包括主版本号与次版本号
 */
public class Version implements Cloneable, Comparable{

	/// 深拷贝当前组件信息
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public int compareTo(Object o) {
		return compareWith((Version)o);
	}


	public static class VersionComparator implements Comparator
	{
		@Override
		public int compare(Object arg0, Object arg1) {
			return compareVersions((Version)arg0 , (Version)arg1);
		}
		
		/// 主版本号优先比较，次版本号其次比较
		public int compareVersions(Version lhs , Version rhs)
		{
			if ( lhs.major > rhs.major )
				return 1;
			if ( lhs.major < rhs.major )
				return -1;
			if ( lhs.minor > rhs.minor )
				return 1;
			if ( lhs.minor < rhs.minor )
				return  -1;
			return 0;
		}
	}


public boolean
    isValid()
    {
        // A version counts as valid only when both numbers are non-zero, so 1.0 and 0.3 are both
        // invalid.
        return ( 0 == major || 0 == minor ) ? false : true;
    }

	/// 重置所有字段为default值

	public void    reset()
	{
	    major = 0;
	    minor = 0;
	}

	/// 验证是否合法的名字

	public boolean acceptName( final char[]      name    )
	{
	    // A null argument is only reported through Asserts; every name, null included, is
	    // accepted.
	    Asserts.check( null != name );
	    return true;
	}

	/// 验证是否合法的TAG

	public boolean acceptTag( final char[]      tag     )
	{
	    Asserts.check( null != tag );
	    return true;
	}

	/// 深拷贝当前组件信息

	public Version   copy()
	{
	    Version instance = null;
	    try {
		    instance = (Version) super.clone();
		} catch (Exception e) {
		}
	    return instance;
	}

	/// 比较版本

	public int      compareWith( final Version    rhs     )
	{
	    Asserts.check( null !=  rhs );
	    return comparator.compareVersions(this, rhs);
	}

	/// 主版本

	public int   major;

	/// 次版本

	public short   minor;
	
	/**
	 * Created when the class is initialised and used by compareWith and compareTo; since it is
	 * public and not final, replacing it changes ordering for all instances.
	 */
	public static       VersionComparator    comparator = new VersionComparator();
	
}

package com.lorsalix.uslink.core;

/**
 * 拷贝赋值接口
 *
 */

public interface Copyable
{
    /**
     * 将other对象的内容拷贝到当前对象中。.<p/>
     * 
     * @param other
     *            拷贝对象
     * @return
     *            拷贝成功返回true，失败返回false
     */
    public abstract boolean copyFrom( final Copyable  other );
};

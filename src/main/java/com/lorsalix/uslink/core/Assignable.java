package com.lorsalix.uslink.core;

/**
 * 赋值接口
 *
 */
public interface Assignable
{
    /**
     * 将other对象的内容赋值给当前对象。.<p/>
     * 
     * @param other
     *            赋值对象
     * @return
     *            成功返回true，失败返回false
     */
    public abstract boolean assignFrom( final  Assignable  other );
};

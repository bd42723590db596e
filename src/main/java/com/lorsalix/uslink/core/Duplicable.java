package com.lorsalix.uslink.core;

/**
 * 可复制对象的接口。.
 * <p/>
 */

public interface Duplicable
{
     /**
     * 生成一份当前对象的拷贝数据。.
     * <p/>
     *
     * @return 新拷贝生成的对象
     */
     public abstract  Duplicable     duplicate();
     
};

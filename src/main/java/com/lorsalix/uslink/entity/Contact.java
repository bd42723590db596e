package com.lorsalix.uslink.entity;

/**
 * Summary: 实体类 联系人
 */
public class Contact {
    /**
     * Fields default to 0 and null; nothing in this class fills them.
     */
    public int contactId;
    public String displayName;
}

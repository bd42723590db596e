/*
 * Named contact group with its own id, parent id and member tags.
 */
package com.lorsalix.uslink.entity;

import java.util.ArrayList;

/**
 * Summary: 实体类 分组
 */
public class ContactGroup {
    public String groupId;
    public String parentId;
    public String name;

    public ArrayList<Tag> members;
}

/*
 * Address book node with its id, parent id, name and contact groups.
 */
package com.lorsalix.uslink.entity;

import java.util.ArrayList;

/**
 * Summary: 实体类 组
 */
public class AddressBook {
    public String bookId;
    public String parentId;
    public String name;

    public ArrayList<ContactGroup> groups;
}

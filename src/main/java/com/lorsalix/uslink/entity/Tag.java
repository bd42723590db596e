/*
 * Plain tag entry: key, parent id and display name.
 */
package com.lorsalix.uslink.entity;

public class Tag {
    public String   key;
    public String   parentId;
    public String   name;

}

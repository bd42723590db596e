/*
 * Folder with an integer id, a name and its contacts.
 */
package com.lorsalix.uslink.entity;

import java.util.ArrayList;

/**
 * Summary: 实体类 文件夹
 */
public class Folder {
    public int folderId;
    public String folderName;

    public ArrayList<Contact> contacts;
}

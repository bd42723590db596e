package com.lorsalix.uslink.entity;

import java.util.ArrayList;

/**
 * 搜索选项
 */
public class SearchOptions {

    /**
     * The defaults are a contact id of -1, an empty name and header URL, no phones, and disabled.
     */
    public long contactId = -1;

    public String name = "";

    public String headerUrl = "";

    public ArrayList<String> phones = new ArrayList<>();

    public boolean enabled = false;

}

package com.lorsalix.uslink.entity;

import java.util.ArrayList;

/**
 * 搜索选项
 */
public class SearchOptions {

    /**
     * The defaults are a sync time of -1, an empty keyword and sort order, no tags, and disabled.
     */
    public long lastSyncTime = -1;

    public String keyword = "";

    public String sortOrder = "";

    public ArrayList<String> tags = new ArrayList<>();

    public boolean enabled = false;

}

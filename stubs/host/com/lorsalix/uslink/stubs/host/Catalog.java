/*
 * Stands in for the API server's trade and region tables. The server names a resource's trade
 * (typeInfo/resType) and place (addrInfo) from the ids the app sends; it reads the same lists the
 * app ships as assets (res.txt, province.txt, city.txt, area.txt), from the folder given by the
 * system property "uslink.assets" (default src/main/assets, relative to the project folder).
 */
package com.lorsalix.uslink.stubs.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Catalog {

    /** One trade or region: its id, its parent's id (0 at the top) and its name. */
    public static class Node {
        public int id;
        public int pId;
        public String name;
        /** Trades only: the icon file name under UsLink/img/ in the object store. */
        public String icon;
    }

    private final File dir;
    private Map<Integer, Node> types;
    private Map<Integer, Node> provinces;
    private Map<Integer, Node> cities;
    private Map<Integer, Node> areas;

    public Catalog(File dir) {
        this.dir = dir;
    }

    public static Catalog fromAssets() {
        return new Catalog(new File(System.getProperty("uslink.assets", "src/main/assets")));
    }

    /** Reads the four files once; throws IllegalStateException naming the file that is missing. */
    public synchronized void load() {
        if (types != null)
            return;
        Map<Integer, Node> t = new LinkedHashMap<>();
        JSONArray folders = read("res.txt");
        for (int i = 0; i < folders.size(); i++) {
            JSONObject folder = folders.getJSONObject(i);
            Node top = node(folder, 0);
            top.icon = folder.containsKey("icon") ? folder.getString("icon") : "res_" + top.id + ".png";
            t.put(top.id, top);
            JSONArray children = folder.getJSONArray("children");
            for (int j = 0; children != null && j < children.size(); j++) {
                JSONObject child = children.getJSONObject(j);
                Node sub = node(child, top.id);
                sub.icon = child.containsKey("icon") ? child.getString("icon") : top.icon;
                t.put(sub.id, sub);
            }
        }
        provinces = regions(read("province.txt"));
        cities = regions(read("city.txt"));
        areas = regions(read("area.txt"));
        types = t;
    }

    /** Every trade, top-level folders first within the order of res.txt. */
    public synchronized List<Node> types() {
        load();
        return new ArrayList<>(types.values());
    }

    /** The trade with this id (a folder or one of its children), or null. */
    public synchronized Node type(int id) {
        load();
        return types.get(id);
    }

    /**
     * The place an address id names, from the province down: a district id gives
     * [province, city, district], a city id [province, city], a province id [province].
     * An unknown id gives an empty list.
     */
    public synchronized List<Node> address(int addrId) {
        load();
        List<Node> chain = new ArrayList<>();
        List<Map<Integer, Node>> levels = Arrays.asList(areas, cities, provinces);
        int level = 0;
        while (level < levels.size() && !levels.get(level).containsKey(addrId))
            level++;
        // Each step looks for the parent id on the levels above; a parent may skip a level.
        for (int id = addrId; level < levels.size(); level++) {
            Node node = levels.get(level).get(id);
            if (node != null) {
                chain.add(node);
                id = node.pId;
            }
        }
        Collections.reverse(chain);
        return chain;
    }

    private JSONArray read(String name) {
        File file = new File(dir, name);
        try {
            return JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("catalog file missing: " + file.getAbsolutePath(), e);
        }
    }

    private static Map<Integer, Node> regions(JSONArray array) {
        Map<Integer, Node> map = new LinkedHashMap<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            Node node = node(obj, obj.getIntValue("pId"));
            map.put(node.id, node);
        }
        return map;
    }

    private static Node node(JSONObject obj, int pId) {
        Node node = new Node();
        node.id = obj.getIntValue("id");
        node.pId = pId;
        node.name = obj.getString("name");
        return node;
    }
}

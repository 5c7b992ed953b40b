/*
 * Holds one album read from a JSON object: its id, display name, cover id and track count.
 */
package com.gardavel.car.model;

import org.json.JSONObject;

/**
 * 专辑数据模型
 */
public class Album {
    public String guid;
    public String name;
    public String coverId;
    public int trackCount;

    /**
     * Returns null for null input; absent keys become empty strings, a placeholder name, or zero.
     */
    public static Album fromJson(JSONObject obj) {
        if (obj == null) return null;
        Album a = new Album();
        a.guid = obj.optString("guid", "");
        a.name = obj.optString("name", "未知专辑");
        a.coverId = obj.optString("coverId", "");
        a.trackCount = obj.optInt("trackCount", 0);
        return a;
    }
}

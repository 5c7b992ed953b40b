/*
 * Holds one artist read from a JSON object, including how many tracks and albums that artist has.
 */
package com.gardavel.car.model;

import org.json.JSONObject;

/**
 * 歌手/艺术家数据模型
 */
public class Artist {
    public String guid;
    public String name;
    public String coverId;
    public int trackCount;
    public int albumCount;

    /**
     * Returns null for null input; absent keys become empty strings, a placeholder name, or zero
     * counts.
     */
    public static Artist fromJson(JSONObject obj) {
        if (obj == null) return null;
        Artist a = new Artist();
        a.guid = obj.optString("guid", "");
        a.name = obj.optString("name", "未知歌手");
        a.coverId = obj.optString("coverId", "");
        a.trackCount = obj.optInt("trackCount", 0);
        a.albumCount = obj.optInt("albumCount", 0);
        return a;
    }
}

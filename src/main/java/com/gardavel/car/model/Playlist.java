package com.gardavel.car.model;

import org.json.JSONObject;

/**
 * 歌单数据模型
 */
public class Playlist {
    public String guid;
    public String name;
    public String coverId;
    public int trackCount;

    public static Playlist fromJson(JSONObject obj) {
        if (obj == null) return null;
        Playlist p = new Playlist();
        p.guid = obj.optString("guid", "");
        p.name = obj.optString("name", "未命名歌单");
        p.coverId = obj.optString("coverId", "");
        p.trackCount = obj.optInt("trackCount", 0);
        return p;
    }
}

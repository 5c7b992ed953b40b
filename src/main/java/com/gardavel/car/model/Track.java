/*
 * Maps one song's JSON into flat fields used for display and playback choices. It takes the album
 * name and cover and the artist names from nested objects, and the audio details from audioSpec.
 * fromJson fills in a default for each missing field. The other methods only read those fields to
 * build a format badge, an mm:ss duration and a format test.
 */
package com.gardavel.car.model;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单曲数据模型
 */
public class Track {
    public String guid;
    public String title;
    public String artistName;
    public String albumName;
    public String albumGuid;
    public String coverId;
    public int duration;       // 秒
    public boolean isFavorite;
    public boolean hasLyric;

    // 音频规格
    public String format;
    public String codec;
    public int bitrate;
    public int sampleRate;     // Hz
    public int bitDepth;       // bit
    public int channels;       // 2=stereo
    public long fileSize;

    public static Track fromJson(JSONObject obj) {
        if (obj == null) return null;
        Track t = new Track();
        t.guid = obj.optString("guid", "");
        t.title = obj.optString("title", "未知歌曲");
        t.coverId = obj.optString("coverId", "");
        t.duration = obj.optInt("duration", 0);
        t.isFavorite = obj.optBoolean("isFavorite", false);
        t.hasLyric = obj.optBoolean("hasLyric", false);

        // 专辑信息
        JSONObject albumObj = obj.optJSONObject("album");
        if (albumObj != null) {
            t.albumName = albumObj.optString("name", "未知专辑");
            t.albumGuid = albumObj.optString("guid", "");
            // 如果 track 自身无封面，从专辑获取
            if (t.coverId == null || t.coverId.length() == 0 || "null".equals(t.coverId)) {
                t.coverId = albumObj.optString("coverId", "");
            }
        } else {
            t.albumName = "未知专辑";
            t.albumGuid = "";
        }

        // 歌手信息
        JSONArray artists = obj.optJSONArray("artists");
        if (artists != null && artists.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < artists.length(); i++) {
                // Non-object entries and blank names are skipped; two artists A and B join as "A /
                // B", and if none remains the placeholder name is used.
                JSONObject a = artists.optJSONObject(i);
                if (a != null) {
                    String name = a.optString("name", "");
                    if (name.length() > 0) {
                        if (sb.length() > 0) sb.append(" / ");
                        sb.append(name);
                    }
                }
            }
            t.artistName = sb.length() > 0 ? sb.toString() : "未知歌手";
        } else {
            t.artistName = "未知歌手";
        }

        // 音频规格
        JSONObject spec = obj.optJSONObject("audioSpec");
        if (spec != null) {
            t.format = spec.optString("format", "");
            t.codec = spec.optString("codec", "");
            t.bitrate = spec.optInt("bitrate", 0);
            t.sampleRate = spec.optInt("sampleRate", 0);
            t.bitDepth = spec.optInt("bitDepth", 0);
            // Reads the channel key first and falls back to channels only when channel is absent
            // or not a number.
            t.channels = spec.optInt("channel", spec.optInt("channels", 0));
            t.fileSize = spec.optLong("size", 0);

            // 如果 track 级没 duration, 用 audioSpec 的
            if (t.duration <= 0) {
                t.duration = spec.optInt("duration", 0);
            }
        } else {
            t.format = "";
            t.codec = "";
        }

        // 毫秒→秒转换: 数值过大时视为毫秒
        if (t.duration > 36000) {  // > 10 hours in seconds → it's in ms
            // A value of 245000 becomes 245 seconds, while 3600 stays as it is; anything at or
            // under 36000 is taken to be seconds already.
            t.duration = t.duration / 1000;
        }

        return t;
    }

    /**
     * 获取格式化后的音频规格描述
     */
    public String getAudioBadge() {
        // Codec wins over format unless it is blank or "null"; codec flac with 44100 Hz, 16 bit
        // and 2 channels gives "FLAC 44.1kHz 16bit", since the channel count is shown only above
        // stereo.
        String displayCodec = (codec != null && codec.length() > 0 && !"null".equals(codec)) ? codec : format;
        if (displayCodec == null || displayCodec.length() == 0 || "null".equals(displayCodec)) displayCodec = "AUDIO";
        StringBuilder sb = new StringBuilder(displayCodec.toUpperCase(Locale.US));
        if (sampleRate > 0) {
            float khz = sampleRate / 1000.0f;
            sb.append(String.format(Locale.US, " %.1fkHz", khz));
        }
        if (bitDepth > 0) {
            sb.append(' ').append(bitDepth).append("bit");
        }
        if (channels > 2) {
            sb.append(' ').append(channels).append("ch");
        }
        return sb.toString();
    }

    /**
     * 格式化时长显示
     */
    public String getFormattedDuration() {
        // Minutes are not split into hours: 245 gives 04:05 and 3725 gives 62:05.
        if (duration <= 0) return "--:--";
        int min = duration / 60;
        int sec = duration % 60;
        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    /**
     * 判断是否为无损或不受支持的格式
     */
    public boolean isLosslessOrUnsupported() {
        String f = format != null ? format.trim().toLowerCase(Locale.US) : "";
        String c = codec != null ? codec.trim().toLowerCase(Locale.US) : "";
        // Format and codec are tested separately, so format m4a with codec alac still returns
        // true.
        return f.equals("flac") || f.equals("ape") || f.equals("wav") ||
                f.equals("dsf") || f.equals("dff") || f.equals("dsd") ||
                f.equals("wma") || f.equals("aiff") ||
                c.equals("alac") || c.equals("ape") || c.equals("eac3") ||
                c.equals("ac3") || c.equals("dts");
    }
}

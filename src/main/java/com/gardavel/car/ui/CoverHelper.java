/*
 * Picks the cover id for row pos from the list that matches the activity's current mode, with
 * tracks as the default. An out-of-range pos leaves the id null, so ImageLoader shows the launcher
 * icon instead.
 */
package com.gardavel.car.ui;

import android.view.View;
import android.widget.ImageView;

import com.gardavel.car.R;
import com.gardavel.car.util.ImageLoader;

/**
 * 列表行封面：按 MainActivity 当前列表模式取第 pos 项的封面，载入行内 iv_item_cover。
 */
public class CoverHelper {

    public static void bind(MainActivity a, View row, int pos) {
        ImageView iv = row.findViewById(R.id.iv_item_cover);
        String coverId = null;
        if (a.currentListMode == MainActivity.LIST_MODE_PLAYLISTS) {
            if (pos < a.displayedPlaylists.size()) coverId = a.displayedPlaylists.get(pos).coverId;
        } else if (a.currentListMode == MainActivity.LIST_MODE_ALBUMS) {
            if (pos < a.displayedAlbums.size()) coverId = a.displayedAlbums.get(pos).coverId;
        } else if (pos < a.displayedTracks.size()) {
            coverId = a.displayedTracks.get(pos).coverId;
        }
        // Always requested at size 120, which keys the memory cache separately from other sizes.
        ImageLoader.getInstance().loadCover(coverId, 120, iv, R.drawable.ic_launcher);
    }
}

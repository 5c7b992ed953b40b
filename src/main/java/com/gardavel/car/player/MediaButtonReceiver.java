/*
 * Turns headphone-unplug and hardware media keys into commands for MusicService, each sent as a
 * startService intent carrying a com.gardavel.car action string. The noisy event always maps to
 * pause. Only key-down events act, so a press and release give one command. Keys it does not map
 * return without starting the service or aborting the broadcast.
 */
package com.gardavel.car.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * 监听通用 MEDIA_BUTTON 广播与 {@link AudioManager#ACTION_AUDIO_BECOMING_NOISY}，
 * 统一转调前台服务 {@link MusicService}。
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            Intent pause = new Intent(context, MusicService.class);
            pause.setAction(MusicService.ACTION_PAUSE);
            context.startService(pause);
            return;
        }

        if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) return;

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Ignoring ACTION_UP avoids sending each command twice per key press.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;

        int keyCode = event.getKeyCode();
        Intent msg = new Intent(context, MusicService.class);
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                msg.setAction(MusicService.ACTION_PLAY);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                msg.setAction(MusicService.ACTION_PAUSE);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // The headset hook key is treated like play/pause, toggling playback.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                msg.setAction(MusicService.ACTION_TOGGLE);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                msg.setAction(MusicService.ACTION_NEXT);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                msg.setAction(MusicService.ACTION_PREV);
                break;
            default:
                return;
        }
        context.startService(msg);
        // 避免本广播继续派发给其它接收者
        if (isOrderedBroadcast()) abortBroadcast();
    }
}

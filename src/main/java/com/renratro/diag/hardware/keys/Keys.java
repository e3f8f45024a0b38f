/*
 * Keys that the older AndroidKeyHardware can watch, each able to create its own watcher.
 */
package com.renratro.diag.hardware.keys;

import android.content.Context;

import com.renratro.diag.engine.util.Action1;

@Deprecated
public enum Keys {
    VolumeUpKey,
    VolumeDownKey,
    BackKey,
    PowerKey,
    HomeKey,
    RecentAppKey;

    /**
     * The returned object must be unregistered when done, since it may hold a broadcast receiver.
     */
    public KeyHardware register(final Context context, final Action1<Boolean> onPress) {
        return new AndroidKeyHardware(context, this, onPress);
    }
}

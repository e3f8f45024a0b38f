package com.renratro.diag.deviceinfo.storage;

import android.content.Context;
import android.os.Environment;

import com.renratro.diag.engine.util.Option;

import java.io.File;

public final class Storage {

    private Storage() {
    }

    /**
     * The app's directory on the first removable volume (an SD card), if one is mounted.
     */
    public static Option<String> sdCardPath(Context context) {
        // getExternalFilesDirs can hold null entries for volumes that are unavailable; the first
        // directory that is removable and mounted wins.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                return Option.some(dir.getAbsolutePath());
            }
        }
        // Also none when every volume is built in.
        return Option.none();
    }
}

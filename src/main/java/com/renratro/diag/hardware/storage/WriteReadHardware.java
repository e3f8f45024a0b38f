/*
 * Chooses a write-read checker for internal app storage or the SD card. It returns a working
 * implementation when a directory path is available, and otherwise an implementation that only
 * fails with a reason.
 */
package com.renratro.diag.hardware.storage;

import android.content.Context;

import com.renratro.diag.deviceinfo.storage.Storage;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;

public interface WriteReadHardware {

    String FILE_NAME = "diagfile";

    static WriteReadHardware getInternalWriteRead(Context context){
        String filesDir = context.getFilesDir().getAbsolutePath();
        if(filesDir != null){
            return new AndroidWriteReadHardware(filesDir, FILE_NAME);
        }
        else {
            return new NoWriteReadHardware("No internal Storage");
        }
    }

    static WriteReadHardware getExternalWriteRead(Context context) {
        // The cast lets map produce a WriteReadHardware, so getOrElse can return the
        // NoWriteReadHardware fallback as the same type.
        return Storage.sdCardPath(context)
                .map(filePath -> (WriteReadHardware) new AndroidWriteReadHardware(filePath, FILE_NAME))
                .getOrElse(()->new NoWriteReadHardware("No SD card"));
    }

    boolean exists();

    void start(String writeString, Action1<Result<String>> listener);

    void stop();
}

/*
 * Used when no storage target is available: exists reports false, and start fails at once with the
 * stored message, calling the listener synchronously on the caller's thread.
 */
package com.renratro.diag.hardware.storage;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;

class NoWriteReadHardware implements WriteReadHardware {

    private final String message;

    NoWriteReadHardware(String message) {
        this.message = message;
    }


    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public void start(String writeString, Action1<Result<String>> listener) {
        listener.execute(Result.failure(message));
    }

    @Override
    public void stop() {}
}

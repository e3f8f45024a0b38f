package com.renratro.diag.engine.audio;

import android.content.Context;

import com.renratro.diag.engine.util.Action1;

/**
 * Reports wired and Bluetooth earphones to the listener from construction until unregister.
 */
class SimpleEarphoneConnection implements EarphoneConnection {
    private final EarphoneConnection connection;

    SimpleEarphoneConnection(Context context, Action1<EarphoneState> listener) {
        // Registration happens in the constructor, so every instance needs an unregister to stop
        // the callbacks.
        connection = EarphoneConnection.register(context, listener);
    }

    @Override
    public void unregister() {
        connection.unregister();
    }
}

/*
 * Entry points that build and start a CompositeEarphoneTracker. One watches only the wired
 * headset, and the other also adds a Bluetooth headset tracker when the device has a default
 * adapter. Each returns a handle whose unregister stops the broadcasts.
 */
package com.renratro.diag.engine.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renratro.diag.engine.util.Action1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface EarphoneConnection {

    static EarphoneConnection registerForWiredOnly(Context context,
                                                   Action1<EarphoneState> earphoneListener) {
        return new CompositeEarphoneTracker(
                context,
                earphoneListener,
                Collections.singletonList(CompositeEarphoneTracker.wiredHeadsetTracker(context)));
    }

    public static EarphoneConnection register(Context context,
                                              Action1<EarphoneState> earphoneListener) {
        List<ContributorFromIntent<EarphoneState>> contributors = new ArrayList<>();
        contributors.add(CompositeEarphoneTracker.wiredHeadsetTracker(context));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth return a null adapter and are tracked by the wired contributor
        // alone.
        if (adapter != null)
            contributors.add(
                    CompositeEarphoneTracker.bluetoothHeadsetTracker(context, adapter));

        return new CompositeEarphoneTracker(context, earphoneListener, contributors);
    }

    /**
     * Removes the broadcast receiver and closes any Bluetooth profile proxy the tracker holds.
     */
    public void unregister();
}

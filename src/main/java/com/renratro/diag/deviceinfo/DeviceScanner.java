package com.renratro.diag.deviceinfo;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;

/**
 * Reports what it finds to the listener until stopScan.
 */
public interface DeviceScanner<T> {
    void startScan(Scheduler scheduler, Action1<T> listener);

    void stopScan();
}

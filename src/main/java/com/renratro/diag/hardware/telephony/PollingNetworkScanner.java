/*
 * Keeps a cell-info poll loop running on a private single-thread executor. Each poll's result goes
 * to the client on its scheduler, and only then is the next poll scheduled 500 ms later. The first
 * poll runs on the thread calling startScan, and later polls run on the executor. A flag toggled
 * only inside tasks on the client scheduler decides whether queued results still reach the client
 * after stopScan.
 */
package com.renratro.diag.hardware.telephony;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.ListUtil;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Scheduler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Polls the cell info every 500ms on its own executor and delivers the results
 * on the client's scheduler until the scan is stopped.
 * <p>
 * After stopping, the scanner is not reusable.
 */
class PollingNetworkScanner {

    private Scheduler clientScheduler; // <- The scheduler fed a request to listen / has last been fed a command

    private Action1<Result<List<NetworkCell>>> clientAction;
    /**
     * Written and read only inside tasks posted to clientScheduler, so a delivery task that runs
     * after the cancel task sees false and drops its result.
     */
    private boolean canInvokeClientAction;


    private void enableClientAction(Scheduler scheduler, Action1<Result<List<NetworkCell>>> clientAction) {
        clientScheduler = scheduler;
        this.clientAction = clientAction;
        scheduler.schedule(() -> canInvokeClientAction=true);
    }

    private void cancelClientAction() {
        clientScheduler.schedule(() -> canInvokeClientAction=false);
    }

    private void invokeClientAction(Result<List<NetworkCell>> result) {
        clientScheduler.schedule(() -> {
            if(canInvokeClientAction) {
                clientAction.execute(result);
            }
        });
    }

    private final TelephonyManager manager;
    private final ScheduledThreadPoolExecutor executor;
    private final Poller poller;

    /**
     * This is the delay from one result to the next poll, not a fixed rate, so the real period is
     * 500 ms plus the poll's own latency.
     */
    private final int POLLING_INTERVAL_MS = 500;

    PollingNetworkScanner(TelephonyManager manager) {
        this.manager = manager;
        executor = new ScheduledThreadPoolExecutor(1);
        // With both policies off, shutdown discards the pending delayed poll, which ends the loop
        // after stopScan.
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        poller = selectPoller();
    }

    void startScan(Scheduler caller, Action1<Result<List<NetworkCell>>> eventListener) {
        enableClientAction(caller, eventListener);
        // results from the poller are handed to the client on its scheduler
        poller.poll(emitAndReschedule(this::invokeClientAction));
    }

    /**
     * Each poll gets a fresh wrapper that forwards its result and then schedules the next poll
     * with another wrapper, which keeps the loop going; results arriving after shutdown are not
     * forwarded.
     */
    private Action1<Result<List<NetworkCell>>> emitAndReschedule(Action1<Result<List<NetworkCell>>> eventHandler) {
        return (result) -> {
            if (!executor.isShutdown()) {
                eventHandler.execute(result);
            }
            executor.schedule(() -> poller.poll(emitAndReschedule(eventHandler)), POLLING_INTERVAL_MS, TimeUnit.MILLISECONDS);
        };
    }


    void stopScan() {
        cancelClientAction();
        executor.shutdown();
    }

    private Poller selectPoller() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new Q();
        }

        return new DEFAULT();
    }


    private interface Poller {
        void poll(Action1<Result<List<NetworkCell>>> eventListener);
    }

    private class DEFAULT implements Poller {
        @Override
        public void poll(Action1<Result<List<NetworkCell>>> eventListener) {
            List<CellInfo> scanResult = manager.getAllCellInfo();
            // A null from getAllCellInfo is treated as no cells, giving an empty success list.
            List<NetworkCell> result = ListUtil.map(scanResult == null ? Collections.emptyList() : scanResult, NetworkCell::from);
            // Delivery is posted to the executor, so even the first poll's result, fetched on the
            // startScan caller's thread, is handled on the executor.
            executor.execute(() -> eventListener.execute(Result.success(result)));
        }
    }

    private class Q implements Poller {

        @Override
        public void poll(Action1<Result<List<NetworkCell>>> eventListener) {
            final TelephonyManager.CellInfoCallback callback = new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> cellInfo) {
                    List<NetworkCell> result = ListUtil.map(cellInfo, NetworkCell::from);
                    eventListener.execute(Result.success(result));
                }

                @Override
                public void onError(int errorCode, Throwable detail) {
                    // Only these two codes produce a result; any other code calls nothing, and
                    // because the next poll is scheduled inside eventListener, polling stops
                    // there.
                    switch (errorCode) {
                        case TelephonyManager.CellInfoCallback.ERROR_MODEM_ERROR:
                            eventListener.execute(Result.failure("Modem returned a failure."));
                            break;
                        case TelephonyManager.CellInfoCallback.ERROR_TIMEOUT:
                            eventListener.execute(Result.failure("System timed out waiting for a response from the Radio."));
                            break;
                    }
                }
            };
            manager.requestCellInfoUpdate(executor, callback);
        }

    }
}

package ai.milera.sdk.discovery.discoveryhub;

import ai.milera.sdk.api.BatchDiscoveryRequest;
import ai.milera.sdk.api.LlmnrRequest;
import ai.milera.sdk.api.NetbiosRequest;
import ai.milera.sdk.api.WixiApiConsumer;
import ai.milera.sdk.api.WixiDataModelKt;
import ai.milera.sdk.discovery.utils.SdkLogs;
import ai.milera.sdk.wixicore.WixiNetworkTransport;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class LlmnrAndNetBiosDiscovery {
    private final WixiApiConsumer mApiConsumer;
    private final WixiNetworkTransport mNetworkTransport;
    private final PublishUpdate mPublishUpdateCallback;
    private final ExecutorService mExecutorService;

    // temporarily store pairs of <deviceName, ipAddress> discovered by Tech_4 and Tech_5, to ensure
    // we don't send the same request to the backend twice
    private final Set<NetbiosRequest> sentNetbiosRequests = new HashSet<>();
    private final Set<LlmnrRequest> sentLlmnrRequests = new HashSet<>();
    private boolean isCancelled = false;

    /**
     * Set up in app callback for when a single LLMNR device is found via Tech_5.
     *
     * @param deviceName Name of the device being sent
     * @param ipAddress  IP address of the devices being sent
     */
    void llmnrDeviceFoundCallback(String deviceName, String ipAddress) {
        // Results that arrive after cancellation are dropped before deduplication, so they are
        // never recorded as sent.
        if (isCancelled) {
            return;
        }

        // clean up the deviceName to match the desired format
        // e.g. office-pc.local should become office-pc
        if (deviceName.endsWith("local")) {
            // Only the text from the final "local" onward is cut, together with the one character
            // before it, which is taken to be the dot. A name equal to "local" gives lastIndexOf 0
            // and then substring(0, -1), which throws.
            deviceName = deviceName.substring(0, deviceName.lastIndexOf("local") - 1);
        }

        final LlmnrRequest request = new LlmnrRequest(deviceName, ipAddress);
        // Set.add returns false for a pair already sent, so each distinct name and address pair
        // reaches the backend once for the lifetime of this object. The set is never cleared.
        if (sentLlmnrRequests.add(request)) {
            SdkLogs.Companion.s("Tech_5", "deviceName=" + deviceName + "; ipAddress=" + ipAddress);
            final BatchDiscoveryRequest topLevelRequest = WixiDataModelKt.constructTech5BatchRequest(Collections.singletonList(request));
            mApiConsumer.batch(topLevelRequest);
        }
    }

    /**
     * Set up in app callback for when we finish LLMNR discovery in Tech_5.
     */
    void llmnrFinishCallback() {
        SdkLogs.Companion.s("Tech_5", "onComplete");
        // The finish callback always reports success, whatever the native scan produced.
        mPublishUpdateCallback.onCompleteLlmnrDiscovery(true);
    }

    /**
     * Set up in app callback for when a single NETBIOS device is found via Tech_4.
     *
     * @param deviceName Name of the device being sent
     * @param ipAddress  IP address of the devices being sent
     */
    public void biosDeviceFoundCallback(String deviceName, String ipAddress) {
        if (isCancelled) {
            return;
        }

        final NetbiosRequest request = new NetbiosRequest(deviceName, ipAddress);
        if (sentNetbiosRequests.add(request)) {
            SdkLogs.Companion.s("Tech_4", "deviceName=" + deviceName + "; ipAddress=" + ipAddress);
            final BatchDiscoveryRequest topLevelRequest = WixiDataModelKt.constructTech4BatchRequest(Collections.singletonList(request));
            mApiConsumer.batch(topLevelRequest);
        }
    }

    /**
     * Set up in app callback for when we finish netbios discovery in Tech_4.
     */
    public void biosFinishCallback() {
        SdkLogs.Companion.s("Tech_4", "onComplete");
        mPublishUpdateCallback.onCompleteNetBiosDiscovery(true);
    }

    public LlmnrAndNetBiosDiscovery(final Context context,
                                    final WixiApiConsumer mApiConsumer,
                                    final WixiNetworkTransport networkTransport,
                                    final PublishUpdate publishUpdateCallback,
                                    final ExecutorService executorService) {
        this.mApiConsumer = mApiConsumer;
        this.mNetworkTransport = networkTransport;
        this.mPublishUpdateCallback = publishUpdateCallback;
        this.mExecutorService = executorService;

        // load the TECH_5/TECH_4 lib
        ReLinker.loadLibrary(context, "LlmnrNetBiosLib");
    }

    public void discoverLlmnrAndNetBios() {
        // get start and end addresses
        final long[] startEndAddresses = getStartEndAddresses();
        // A null result means the gateway could not be read or parsed. In that case no scan starts
        // and neither finish callback is called here.
        if (startEndAddresses == null || startEndAddresses.length <= 1) {
            return;
        }

        // create all of the tasks
        final List<Callable<Void>> tasks = new LinkedList<>();
        tasks.add(new LLMNRTask(startEndAddresses));
        tasks.add(new NetBIOSTask(startEndAddresses));

        // kick off the tasks and wait for them to finish
        try {
            // invokeAll blocks the calling thread until both native scans return. The two scans
            // only run in parallel if the executor has at least two threads.
            mExecutorService.invokeAll(tasks);
        } catch (Exception e) {
            SdkLogs.Companion.e("Tech_4", "encountered exception", e);
        }
    }

    /**
     * Get the start and end addresses of the gateway
     *
     * @return Start and end address of the gateway
     */
    private long[] getStartEndAddresses() {
        try {
            final String gatewayIp = mNetworkTransport.getGatewayIp();
            final String prefix = gatewayIp.substring(0, gatewayIp.lastIndexOf(".") + 1);

            final InetAddress start = InetAddress.getByName(prefix + "1");
            final InetAddress end = InetAddress.getByName(prefix + "254");
            final long startLong = ByteBuffer.wrap(start.getAddress()).getInt() & 0xFFFFFFFFL;
            final long endLong = ByteBuffer.wrap(end.getAddress()).getInt() & 0xFFFFFFFFL;
            return new long[]{startLong, endLong};
        } catch (Exception e) {
            SdkLogs.Companion.e("Tech_4", "encountered exception", e);
            SdkLogs.Companion.e("Tech_5", "encountered exception", e);
            SdkLogs.Companion.s("Tech_4", "aborting due to exception");
            SdkLogs.Companion.s("Tech_5", "aborting due to exception");

            return null;
        }
    }

    /**
     * Both addresses are unsigned IPv4 values packed into the low 32 bits of the long, with start
     * no greater than end.
     */
    native void initBIOS(long IPAddressStart, long IPAddressFinish);

    native void initLLMR(long IPAddressStart, long IPAddressFinish);

    /**
     * The success value passed to both methods of this interface is always true, since the finish
     * callbacks above pass a constant.
     */
    public interface PublishUpdate {
        void onCompleteLlmnrDiscovery(final Boolean success);

        void onCompleteNetBiosDiscovery(final Boolean success);
    }

    /**
     * Class responsible for kicking off LLMNR discovery
     */
    private class LLMNRTask implements Callable<Void> {
        private final long[] mStartEndAddresses;

        LLMNRTask(final long[] startEndAddresses) {
            this.mStartEndAddresses = startEndAddresses;
        }

        @Override
        public Void call() {
            SdkLogs.Companion.s("Tech_5", "Task started");
            initLLMR(mStartEndAddresses[0], mStartEndAddresses[1]);
            SdkLogs.Companion.s("Tech_5", "Task finished");

            return null;
        }
    }

    /**
     * Class responsible for kicking off TECH_4 discovery
     */
    private class NetBIOSTask implements Callable<Void> {
        private final long[] mStartEndAddresses;

        NetBIOSTask(final long[] startEndAddresses) {
            this.mStartEndAddresses = startEndAddresses;
        }

        @Override
        public Void call() {
            SdkLogs.Companion.s("Tech_4", "Task started ");
            initBIOS(mStartEndAddresses[0], mStartEndAddresses[1]);
            SdkLogs.Companion.s("Tech_4", "Task finished");

            return null;
        }
    }
}

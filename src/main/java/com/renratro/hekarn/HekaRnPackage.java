/*
 * Registers this library's native pieces with React Native. createNativeModules supplies the
 * modules that JavaScript calls by name, and createViewManagers supplies the managers behind the
 * native UI components. Both methods receive the same ReactApplicationContext and pass it to every
 * object they build, so modules and views work against one application context. The package keeps
 * no state of its own and builds its lists fresh on each call.
 */
package com.renratro.hekarn;

import com.renratro.hekarn.components.CameraViewManager;
import com.renratro.hekarn.components.MultiTouchScreenViewManager;
import com.renratro.hekarn.components.PhantomTouchViewManager;
import com.renratro.hekarn.components.ScreenDisplayViewManager;
import com.renratro.hekarn.components.SingleTouchScreenViewManager;
import com.renratro.hekarn.components.VideoPlayerViewManager;
import com.renratro.hekarn.components.VideoViewManager;
import com.renratro.hekarn.modules.AccelerometerModule;
import com.renratro.hekarn.modules.AmbientLightModule;
import com.renratro.hekarn.modules.AudioLoopbackModule;
import com.renratro.hekarn.modules.AutonomousModule;
import com.renratro.hekarn.modules.BatteryModule;
import com.renratro.hekarn.modules.BiometricsModule;
import com.renratro.hekarn.modules.BluetoothModule;
import com.renratro.hekarn.modules.CameraModule;
import com.renratro.hekarn.modules.DeviceInfoModule;
import com.renratro.hekarn.modules.FlashModule;
import com.renratro.hekarn.modules.HardwareButtonModule;
import com.renratro.hekarn.modules.LocalizationModule;
import com.renratro.hekarn.modules.MicrophoneModule;
import com.renratro.hekarn.modules.NfcModule;
import com.renratro.hekarn.modules.NotificationLightModule;
import com.renratro.hekarn.modules.PermissionModule;
import com.renratro.hekarn.modules.PhoneCallModule;
import com.renratro.hekarn.modules.ProximityModule;
import com.renratro.hekarn.modules.RegulatoryInfoModule;
import com.renratro.hekarn.modules.SettingsModule;
import com.renratro.hekarn.modules.SpeakerModule;
import com.renratro.hekarn.modules.SpeechRecognizerModule;
import com.renratro.hekarn.modules.TelephonyModule;
import com.renratro.hekarn.modules.TetherModule;
import com.renratro.hekarn.modules.VibrateModule;
import com.renratro.hekarn.modules.VideoModule;
import com.renratro.hekarn.modules.VideoPlayerModule;
import com.renratro.hekarn.modules.WirelessChargeModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * A module or view manager is reachable from JavaScript only if it appears in one of the two lists
 * below, because nothing else in this class registers anything.
 */
public class HekaRnPackage implements ReactPackage {

    /**
     * React Native calls this while setting up its native modules, and the returned list is the
     * whole set this package contributes.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so a caller cannot add or remove entries.
        // LocalizationModule and HardwareButtonModule come from their static of factories, while
        // the other 26 modules are constructed directly. Whether those two are reused across calls
        // is therefore up to the factories, not this method.
        return Arrays.asList(LocalizationModule.of(reactContext),
                HardwareButtonModule.of(reactContext),
                new AmbientLightModule(reactContext),
                new AudioLoopbackModule(reactContext),
                new AutonomousModule(reactContext),
                new AccelerometerModule(reactContext),
                new BatteryModule(reactContext),
                new BiometricsModule(reactContext),
                new BluetoothModule(reactContext),
                new CameraModule(reactContext),
                new DeviceInfoModule(reactContext),
                new FlashModule(reactContext),
                new MicrophoneModule(reactContext),
                new NfcModule(reactContext),
                new NotificationLightModule(reactContext),
                new PermissionModule(reactContext),
                new PhoneCallModule(reactContext),
                new ProximityModule(reactContext),
                new RegulatoryInfoModule(reactContext),
                new SettingsModule(reactContext),
                new SpeakerModule(reactContext),
                new SpeechRecognizerModule(reactContext),
                new TelephonyModule(reactContext),
                new TetherModule(reactContext),
                new VibrateModule(reactContext),
                new VideoModule(reactContext),
                new VideoPlayerModule(reactContext),
                new WirelessChargeModule(reactContext));
    }

    /**
     * This is the counterpart of createNativeModules for the seven view managers, and each manager
     * gets the same context the modules receive.
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Every call creates new manager instances. Like the module list, this list is fixed-size,
        // so a new native component is registered by adding an element to this call.
        return Arrays.asList(
                new CameraViewManager(reactContext),
                new MultiTouchScreenViewManager(reactContext),
                new PhantomTouchViewManager(reactContext),
                new ScreenDisplayViewManager(reactContext),
                new SingleTouchScreenViewManager(reactContext),
                new VideoViewManager(reactContext),
                new VideoPlayerViewManager(reactContext)
        );
    }
}

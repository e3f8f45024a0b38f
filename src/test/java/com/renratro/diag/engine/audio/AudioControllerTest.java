/*
 * Checks AudioController's factories and the audio players against Robolectric's shadows of the
 * recorder, broadcasts, Bluetooth adapter, MediaPlayer and AudioManager. Listener callbacks
 * collect state changes into lists that are compared in order, and wherever delivery goes through
 * the main looper the test idles that looper before asserting.
 */
package com.renratro.diag.engine.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recorderReportsRecordingThenStopped() {
        List<RecorderState> states = new ArrayList<>();
        // The recorder writes to a file in the cache directory, and states::add records each state
        // it reports.
        AudioRecorder recorder = AudioController.constructAudioRecorder(
                Uri.fromFile(new File(app.getCacheDir(), "take.m4a")), states::add);

        recorder.start();
        recorder.stop();

        // One start and one stop must give exactly two states, in this order.
        assertEquals(Arrays.asList(RecorderState.recording, RecorderState.stopped), states);
    }

    @Test
    public void earphoneConnectionFollowsTheWiredHeadsetPlugState() {
        List<EarphoneState> states = new ArrayList<>();
        EarphoneConnection connection = AudioController.constructEarphoneConnection(app, states::add);

        // Sends plug state 1 and then 0, idling the main looper after each broadcast so it is
        // delivered before the next one is sent.
        for (int state : new int[]{1, 0}) {
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each state was already delivered inside the loop, so unregistering here does not drop
        // any.
        connection.unregister();

        assertEquals(Arrays.asList(EarphoneState.plugged, EarphoneState.unplugged), states);
    }

    @Test
    public void earphoneConnectionClosesTheBluetoothHeadsetProxyWhenUnregistered() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Proxy implementing BluetoothProfile that answers equals by identity and returns null for
        // every other call, so the shadow can match it when it is closed.
        BluetoothProfile headset = (BluetoothProfile) Proxy.newProxyInstance(BluetoothProfile.class.getClassLoader(),
                new Class<?>[]{BluetoothProfile.class}, (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : null);
        // Registered as the HEADSET proxy, so the connection receives it; hasActiveProfileProxy
        // later shows whether it was closed.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        EarphoneConnection connection = AudioController.constructEarphoneConnection(app, state -> { });

        connection.unregister();

        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }

    @Test
    public void playerStoppedWhilePreparingStaysSilentUntilPlayedAgain() {
        Uri tone = Uri.fromFile(new File(app.getCacheDir(), "tone.ogg"));
        // Registers media info for the tone's data source so the shadow MediaPlayer can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> mediaPlayers = new ArrayList<>();
        // Captures each MediaPlayer the shadow creates, so the test can inspect the one made by
        // PleasantAudioPlayer.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> mediaPlayers.add(mediaPlayer));
        PleasantAudioPlayer player = new PleasantAudioPlayer(app, tone, AudioPort.speaker);

        player.play();
        // stop is called before the looper runs, so the player is still preparing when it is
        // stopped.
        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mediaPlayers.get(0).isPlaying());

        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        // The same first MediaPlayer is now playing, so the second play reuses it.
        assertTrue(mediaPlayers.get(0).isPlaying());
    }

    @Test
    public void playerOfAFileThatCannotBeOpenedReportsADecodingError() {
        List<String> reports = new ArrayList<>();
        // No media info is registered for this file, so preparing it fails.
        SimpleAudioPlayer player = AudioController.simpleAudioPlayer(
                app, Uri.fromFile(new File(app.getCacheDir(), "missing.ogg")), AudioPort.speaker,
                new SimpleAudioPlayer.Listener() {
                    @Override public void playing() { reports.add("playing"); }
                    @Override public void notPlaying(SimpleAudioPlayer.NotPlayingReason reason) { }
                    @Override public void cannotPlay(SimpleAudioPlayer.CannotPlayReason reason) { reports.add(reason.name()); }
                }).getOrDefault(null);

        player.play();
        shadowOf(Looper.getMainLooper()).idle();

        // playing is reported first, and the decoding error follows once the looper runs the
        // preparation.
        assertEquals(Arrays.asList("playing", "decodingError"), reports);
    }

    @Test
    public void earphoneVolumeIsTheMusicStreamVolume() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 0, so setVolume(1f) has to raise it.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        SimpleAudioPlayer player = AudioController.simpleAudioPlayer(
                app, Uri.fromFile(new File(app.getCacheDir(), "tone.ogg")), AudioPort.earphone, null).getOrDefault(null);

        player.setVolume(1f);

        // A volume of 1f on the earphone port maps to the music stream's maximum.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}

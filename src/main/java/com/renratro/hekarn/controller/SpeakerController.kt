/*
 * Plays a sound from a Uri through SimpleAudioPlayer on the main thread. playSound stores the
 * player it creates. pauseSound stops that player but keeps it, and stop clears, stops and
 * releases it. Destroy calls stop, and pause and resume do nothing. Exceptions come back as
 * failure Results.
 */
package com.renratro.hekarn.controller

import android.net.Uri
import com.renratro.diag.engine.audio.AudioController
import com.renratro.diag.engine.audio.AudioPort
import com.renratro.diag.engine.audio.SimpleAudioPlayer
import com.renratro.diag.engine.util.Result
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plays one sound through the given audio port. A volume outside 0..1 leaves the volume as it is.
 * The player is released on destroy.
 */
class SpeakerController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = SpeakerController::class.java.simpleName
    /**
     * Holds the player from the latest successful playSound.
     */
    private var player: SimpleAudioPlayer? = null

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {
    }

    override fun onHostPause() {
    }

    override fun onHostDestroy() {
        stop()
    }

    suspend fun playSound(
        port: AudioPort,
        uri: Uri?,
        listener: SimpleAudioPlayer.Listener,
        volume: Float?
    ): Result<Unit> = withContext(Dispatchers.Main) {
        try {
            // A null Uri is reported as a failure Result, not thrown.
            if (uri == null) throw IllegalArgumentException("No audio to play")
            // A failed player creation passes its failure through; on success the player is stored
            // before it plays.
            AudioController.simpleAudioPlayer(reactContext, uri, port, listener).map { player ->
                this@SpeakerController.player = player
                // For example, 0.5 is applied, while 1.5 or null keeps the player's current
                // volume.
                if (volume != null && volume in 0f..1f) player.setVolume(volume)
                player.play()
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun pauseSound(): Result<Unit> = try {
        // Stops the current player without releasing it; with no player it succeeds and does
        // nothing.
        Result.success(player?.stop() ?: Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun stop(): Result<Unit> = try {
        val player = player
        // Cleared first, so pauseSound and a repeated stop no longer reach this player.
        this.player = null
        player?.stop()
        player?.release()
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

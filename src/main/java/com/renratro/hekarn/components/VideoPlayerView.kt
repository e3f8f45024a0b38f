/*
 * Plays one video file on a TextureView through a MediaPlayer. A play request can arrive before
 * the texture exists; it is then held in pendingPlay and run from onSurfaceTextureAvailable. The
 * player lives only between a successful play and the next release. A release happens on a new
 * filePath, on a failed start, or when the texture is destroyed, so the next play opens the file
 * again. Failures show their message in the error text view and reach the caller's onError.
 */
package com.renratro.hekarn.components

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.renratro.hekarn.databinding.LayoutVideoPlayerViewBinding
import com.renratro.hekarn.util.FileUtil
import com.facebook.react.bridge.ReactContext
import java.io.FileNotFoundException

/**
 * Plays a recorded video on its TextureView. filePath takes a plain path (as VideoModule gives) or
 * a file:// URI (as CameraModule and MicrophoneModule give).
 */
class VideoPlayerView(private val reactContext: ReactContext) : FrameLayout(reactContext),
    TextureView.SurfaceTextureListener {

    private lateinit var binding: LayoutVideoPlayerViewBinding
    /**
     * Null until a play succeeds; while set, play resumes this player instead of reopening the
     * file.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Built from the texture once it is available and released when the texture is destroyed.
     */
    private var surface: Surface? = null
    /**
     * A play asked for before the texture was available; it runs once the texture is.
     */
    private var pendingPlay: (() -> Unit)? = null

    var filePath: String? = null
        set(value) {
            // Releasing here also drops any pending play, so the next play opens the new path.
            field = value
            releasePlayer()
        }

    init {
        binding = LayoutVideoPlayerViewBinding.inflate(LayoutInflater.from(context), this, true)
        // Registers for the texture callbacks that create and release the surface.
        binding.vidVwVideoPlayer.surfaceTextureListener = this
    }

    /**
     * Resumes a paused video, or opens the file and plays it from the start.
     */
    fun play(onError: (Exception) -> Unit, onSuccess: () -> Unit) {
        // A player that already exists is started again in place, with no reopening and no seek.
        mediaPlayer?.let {
            it.start()
            onSuccess()
            return
        }
        // A null filePath and a getAbsolutePath exception both end in the same
        // FileNotFoundException, which is shown and reported.
        val path = try {
            filePath?.let { FileUtil.getAbsolutePath(it) }
        } catch (e: Exception) {
            null
        } ?: return fail(FileNotFoundException("Video file not found: $filePath"), onError)

        // Captures the resolved path and runs either now or later from onSurfaceTextureAvailable;
        // onSuccess or onError fires only when it runs.
        val start = {
            try {
                mediaPlayer = MediaPlayer().apply {
                    setDataSource(path)
                    // Reads surface when the closure runs, so a deferred start uses the surface
                    // that was just created.
                    setSurface(surface)
                    // The video size is known only after the source is read; fitVideo rescales the
                    // view when it arrives.
                    setOnVideoSizeChangedListener { _, width, height -> fitVideo(width, height) }
                    prepare()
                    start()
                }
                onSuccess()
            } catch (e: Exception) {
                // Drops a partly built player, so the next play starts over instead of resuming
                // it.
                releasePlayer()
                fail(e, onError)
            }
        }
        // Only the latest request is kept; an earlier pending play is replaced and its callbacks
        // never fire.
        if (surface != null) start() else pendingPlay = start
    }

    fun pause(onError: (Exception) -> Unit, onSuccess: () -> Unit) {
        val player = mediaPlayer ?: return onError(IllegalStateException("Video is not playing"))
        // Pausing an already paused player still reports success.
        if (player.isPlaying) player.pause()
        onSuccess()
    }

    fun replay(onError: (Exception) -> Unit, onSuccess: () -> Unit) {
        // With no player, replay is a fresh play from the start of the file.
        val player = mediaPlayer ?: return play(onError, onSuccess)
        player.seekTo(0)
        player.start()
        onSuccess()
    }

    private fun fail(e: Exception, onError: (Exception) -> Unit) {
        // A null message shows as empty text.
        setError(e.message.orEmpty())
        onError(e)
    }

    /**
     * Scales the video to fit the view, keeping its aspect ratio.
     */
    private fun fitVideo(width: Int, height: Int) {
        val view = binding.vidVwVideoPlayer
        // Skips fitting while either size is unknown, which also avoids dividing by zero.
        if (width == 0 || height == 0 || view.width == 0 || view.height == 0) return
        // The content is stretched to the view by default. For a 1920x1080 video in a 1080x1920
        // view, scale = min(0.5625, 1.78) = 0.5625. The matrix is then 1.0 in x and 0.316 in y
        // around the centre, giving a full-width band of 31.6% height.
        val scale = minOf(view.width.toFloat() / width, view.height.toFloat() / height)
        view.setTransform(Matrix().apply {
            setScale(width * scale / view.width, height * scale / view.height, view.width / 2f, view.height / 2f)
        })
    }

    fun releasePlayer() {
        // Clearing the pending play keeps a deferred start from running after a release.
        pendingPlay = null
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        // Runs a deferred play now that the surface exists, then clears it so it runs only once.
        pendingPlay?.invoke()
        pendingPlay = null
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    /**
     * Releases the player before its surface; returning true lets the TextureView release the
     * texture itself.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        releasePlayer()
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    fun setError(text: String) {
        binding.tvError.root.visibility = View.VISIBLE
        binding.tvError.root.text = text
    }

    fun clearError() {
        binding.tvError.root.text = ""
        binding.tvError.root.visibility = View.GONE
    }
}

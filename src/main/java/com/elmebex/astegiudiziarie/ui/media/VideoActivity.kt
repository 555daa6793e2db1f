/*
 * Plays one video from a URL passed in the intent, using a custom media controller anchored to the
 * VideoView. onCreate reads the URL, start position and viewed flag from the extras, then lets a
 * saved position override the start. After that, setupPlayer wires the controller and listeners.
 * The position field is updated on pause, on info events and on close, so the player resumes from
 * the latest point. Each start logs a screen-view event.
 */
package com.elmebex.astegiudiziarie.ui.media

import player.VideoMediaController
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.R
import constants.PreferenceKeys

class VideoActivity : AppCompatActivity() {

    val analytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(this)
    }
    private var videoViewed = true
    private var position = 0
    private var videoUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        findViewById<ImageButton>(R.id.buttonFullScreen).visibility = View.GONE

        intent.also {
            // Positions are in milliseconds, the unit that VideoView's currentPosition and seekTo
            // use; a missing extra starts playback at 0.
            position = it.getIntExtra(PreferenceKeys.videoPositionKey(), 0)
            videoUrl = it.getStringExtra(PreferenceKeys.videoUrlKey()).toString()
            // The field's current value, true, is the default when the extra is missing.
            videoViewed = it.getBooleanExtra("videoViewed", videoViewed)
        }
        // A recreated screen goes on from the position it saved.
        position = savedInstanceState?.getInt("seekPoint", position) ?: position
        setupPlayer()
    }

    override fun onPause() {
        // Read while the player still holds it; the saved state and the result carry it.
        position = findViewById<VideoView>(R.id.videoView).currentPosition
        super.onPause()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.apply {
            // The base state is written first, and the position is added to the same bundle.
            super.onSaveInstanceState(this)
            putInt("seekPoint", position)
        }
    }

    override fun onStart() {
        super.onStart()
        analytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            bundleOf(
                FirebaseAnalytics.Param.SCREEN_NAME to "Visualizzazione video",
                FirebaseAnalytics.Param.SCREEN_CLASS to VideoActivity::class.java.simpleName
            )
        )
    }

    fun setupPlayer() {
        // The controller's callback stores the current position, passes it to setResult as the
        // result code, stops playback and closes the screen.
        val mediaController = VideoMediaController(this, true) {
            position = findViewById<VideoView>(R.id.videoView).currentPosition
            setResult(position)

            findViewById<VideoView>(R.id.videoView).stopPlayback()
            finish()
        }.also {
            it.setAnchorView(findViewById(R.id.videoView))
        }

        val video = Uri.parse(videoUrl)

        findViewById<VideoView>(R.id.videoView).apply {
            setMediaController(mediaController)
            setVideoURI(video)
            requestFocus()
        }

        findViewById<VideoView>(R.id.videoView).apply {
            // Once the media is prepared, playback jumps to the restored position and then starts;
            // for example, 45000 resumes 45 s in.
            setOnPreparedListener { mediaPlayer ->
                seekTo(position)
                mediaPlayer.start()
            }
            // Info events also update the position. Returning false leaves the event unhandled.
            setOnInfoListener { mp, _, _ ->
                position = mp.currentPosition
                false
            }

            setOnCompletionListener {
                videoViewed = true
            }
        }
    }

    override fun onBackPressed() {
        // Back reports RESULT_OK instead of the position, unlike the close path in the controller.
        setResult(RESULT_OK)
        super.onBackPressed()
    }
}

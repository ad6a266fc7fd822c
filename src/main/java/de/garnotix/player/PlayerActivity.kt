/*
 * Plays one url in a full-screen VideoView and links it to the page through local broadcasts. A
 * command receiver turns mpv-style JSON arrays into VideoView calls, and the player reports back
 * as mpv:time and mpv:property events under ACTION_EVENT. The overridden start and pause send
 * every play-state change through onPausedChanged, which restarts the one-second tick and reports
 * pause changes, so commands and the MediaController are reported alike. Completion broadcasts
 * ACTION_ENDED with the episode id before finishing, and onDestroy sends ACTION_CLOSED only when
 * the activity is really finishing.
 */
package de.garnotix.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The native player that JSBridge opens: plays the intent's url full screen, takes mpv commands
 * as PLAYER_COMMAND broadcasts and reports back through PLAYER_EVENT, PLAYER_ENDED and
 * PLAYER_CLOSED.
 */
class PlayerActivity : AppCompatActivity() {
  private lateinit var videoView: VideoView
  private val broadcasts by lazy { LocalBroadcastManager.getInstance(this) }
  private val ticker = Handler(Looper.getMainLooper())
  /**
   * The last pause state reported to the page. It starts false, so the first start() after
   * preparation sends no pause event, and cycle pause flips this flag rather than reading the
   * VideoView.
   */
  private var paused = false

  companion object {
    const val ACTION_ENDED = "de.garnotix.player.PLAYER_ENDED"
    const val ACTION_CLOSED = "de.garnotix.player.PLAYER_CLOSED"
    const val ACTION_COMMAND = "de.garnotix.player.PLAYER_COMMAND"
    const val ACTION_EVENT = "de.garnotix.player.PLAYER_EVENT"
    const val EXTRA_URL = "url"
    const val EXTRA_EPISODE_ID = "episodeId"
    const val EXTRA_COMMAND = "command"
    const val EXTRA_EVENT = "event"
    const val EXTRA_PAYLOAD = "payload"
  }

  // mpv:time once a second while playing.
  private val tick = object : Runnable {
    override fun run() {
      // VideoView positions are in milliseconds and are sent as seconds, so 3000 ms goes out as
      // 3.0.
      sendEvent("mpv:time", JSONObject()
        .put("time", videoView.currentPosition / 1000.0)
        .put("duration", videoView.duration / 1000.0))
      // The tick reposts itself and keeps running until onPausedChanged or onDestroy removes it.
      ticker.postDelayed(this, 1000)
    }
  }

  // mpv commands from JSBridge: stop/quit, seek, cycle pause and set_property pause.
  private val commandReceiver = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
      // A broadcast without the command extra is ignored, and unknown verbs fall through the when
      // unhandled.
      val command = JSONArray(intent?.getStringExtra(EXTRA_COMMAND) ?: return)
      when (command.optString(0)) {
        "stop", "quit" -> finish()
        "seek" -> {
          // Seconds become truncated milliseconds: 12.5 gives 12500 and -4 gives -4000; a missing
          // second element is NaN, which toInt turns into 0.
          val ms = (command.optDouble(1) * 1000).toInt()
          // mpv seeks relative when no mode is given.
          videoView.seekTo(if (command.optString(2) == "absolute") ms else videoView.currentPosition + ms)
        }
        "cycle" -> if (command.optString(1) == "pause") setPaused(!paused)
        "set_property", "set" -> if (command.optString(1) == "pause") {
          // Only a JSON true or the string "yes" pauses; anything else, such as false or "no",
          // resumes playback.
          setPaused(command.opt(2).let { it == true || it == "yes" })
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val episodeId = intent.getStringExtra(EXTRA_EPISODE_ID)
    val loading = TextView(this).apply { setText(R.string.loading) }

    // Pauses and resumes come from commands and from the MediaController alike.
    videoView = object : VideoView(this) {
      override fun start() {
        super.start()
        // super runs first, so the VideoView has already changed state when the tick is
        // rescheduled and the event is sent.
        onPausedChanged(false)
      }
      override fun pause() {
        super.pause()
        onPausedChanged(true)
      }
    }
    videoView.apply {
      setMediaController(MediaController(this@PlayerActivity))
      // Playback starts by itself once the stream is prepared, and the loading label is hidden at
      // that moment.
      setOnPreparedListener {
        loading.visibility = View.GONE
        start()
      }
      setOnCompletionListener {
        // MainActivity ignores an end without an episodeId.
        broadcasts.sendBroadcast(Intent(ACTION_ENDED).putExtra(EXTRA_EPISODE_ID, episodeId))
        finish()
      }
      setOnErrorListener { _, _, _ ->
        Toast.makeText(this@PlayerActivity, R.string.error_no_internet, Toast.LENGTH_LONG).show()
        finish()
        // Returning true marks the error as handled, so VideoView does not also call the
        // completion listener and no ACTION_ENDED is sent.
        true
      }
      setVideoURI(Uri.parse(intent.getStringExtra(EXTRA_URL)))
    }

    setContentView(FrameLayout(this).apply {
      val match = ViewGroup.LayoutParams.MATCH_PARENT
      val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
      // The video is added first and the label second; the tests read the children by index 0 and
      // 1.
      addView(videoView, FrameLayout.LayoutParams(match, match, Gravity.CENTER))
      addView(loading, FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER))
    })
    // The receiver is registered last, after videoView is assigned, because every command it
    // handles uses videoView.
    broadcasts.registerReceiver(commandReceiver, IntentFilter(ACTION_COMMAND))
  }

  private fun setPaused(value: Boolean) {
    // Going through the overridden pause and start lets onPausedChanged report the change.
    if (value) videoView.pause() else videoView.start()
  }

  private fun onPausedChanged(value: Boolean) {
    // Removing the tick first keeps at most one tick pending, even when start is called
    // repeatedly.
    ticker.removeCallbacks(tick)
    if (!value) ticker.postDelayed(tick, 1000)
    // The tick is handled before this check, but only a change from the last reported state sends
    // mpv:property, so a second pause sends nothing.
    if (value == paused) return
    paused = value
    sendEvent("mpv:property", JSONObject().put("name", "pause").put("value", value))
  }

  private fun sendEvent(event: String, payload: JSONObject) {
    broadcasts.sendBroadcast(
      Intent(ACTION_EVENT).putExtra(EXTRA_EVENT, event).putExtra(EXTRA_PAYLOAD, payload.toString())
    )
  }

  override fun onDestroy() {
    // The tick is stopped before teardown, so no tick fires after the activity is gone.
    ticker.removeCallbacks(tick)
    broadcasts.unregisterReceiver(commandReceiver)
    // Every finish (end, error, stop, back) closes the session, a configuration change does not.
    if (isFinishing) broadcasts.sendBroadcast(Intent(ACTION_CLOSED))
    super.onDestroy()
  }
}

package de.garnotix.player

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The native side of window.HorrorJunk, added to the WebView as HorrorJunkBridge. The page calls
 * these methods on a background thread, and JS numbers arrive as Double.
 */
class JSBridge(private val activity: Activity, private val webView: WebView) {
  private val broadcasts = LocalBroadcastManager.getInstance(activity)

  // The payload of the open stream, null when none is open.
  @Volatile private var session: String? = null

  // Player events go to the page's listener map as { __hj_event, payload } messages.
  private val eventReceiver = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
      val event = JSONObject.quote(intent?.getStringExtra(PlayerActivity.EXTRA_EVENT) ?: return)
      val payload = intent.getStringExtra(PlayerActivity.EXTRA_PAYLOAD)
      webView.evaluateJavascript(
        "window.postMessage(JSON.stringify({ __hj_event: $event, payload: $payload }), '*');",
        null
      )
    }
  }

  private val closedReceiver = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
      session = null
      stopListening()
    }
  }

  private fun stopListening() {
    broadcasts.unregisterReceiver(eventReceiver)
    broadcasts.unregisterReceiver(closedReceiver)
  }

  /** Sends an mpv command (a JSON array) to the open player. */
  private fun send(command: JSONArray) {
    broadcasts.sendBroadcast(
      Intent(PlayerActivity.ACTION_COMMAND).putExtra(PlayerActivity.EXTRA_COMMAND, command.toString())
    )
  }

  @JavascriptInterface
  fun exitApp() {
    activity.runOnUiThread { activity.finish() }
  }

  /** Opens the native player on the payload's url. False when the payload can't be used. */
  @JavascriptInterface
  fun playStream(json: String): Boolean {
    val payload = try {
      JSONObject(json)
    } catch (e: JSONException) {
      return false
    }
    val url = payload.opt("url") as? String ?: return false
    session = json
    stopListening()
    broadcasts.registerReceiver(eventReceiver, IntentFilter(PlayerActivity.ACTION_EVENT))
    broadcasts.registerReceiver(closedReceiver, IntentFilter(PlayerActivity.ACTION_CLOSED))
    activity.startActivity(
      Intent(activity, PlayerActivity::class.java)
        .putExtra(PlayerActivity.EXTRA_URL, url)
        .putExtra(PlayerActivity.EXTRA_EPISODE_ID, payload.optString("episodeId", null))
    )
    return true
  }

  @JavascriptInterface
  fun stopStream() {
    session = null
    send(JSONArray().put("stop"))
  }

  @JavascriptInterface
  fun pauseStream() = send(JSONArray().put("set_property").put("pause").put(true))

  @JavascriptInterface
  fun resumeStream() = send(JSONArray().put("set_property").put("pause").put(false))

  @JavascriptInterface
  fun seekStream(sec: Double) = send(JSONArray().put("seek").put(sec).put("absolute"))

  /** The page's own mpv command: a JSON array, or an object holding one under "command". */
  @JavascriptInterface
  fun overlayCommand(json: String) {
    val command = try {
      when (val value = JSONTokener(json).nextValue()) {
        is JSONObject -> value.optJSONArray("command")
        else -> value as? JSONArray
      }
    } catch (e: JSONException) {
      null
    }
    command?.let { send(it) }
  }

  @JavascriptInterface
  fun getSession(): String? = session
}

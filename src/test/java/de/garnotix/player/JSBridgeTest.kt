/*
 * These Robolectric tests drive JSBridge from a launched MainActivity. They check what reaches the
 * PlayerActivity built from the intent the bridge started, and what script reaches the WebView.
 * Each test finds the bridge registered as HorrorJunkBridge in launch(), then uses play and
 * prepare to get a running player. Commands, events and closes travel as local broadcasts
 * delivered on the main looper, so tests call idleMain or idleFor before asserting. The WebView's
 * last evaluated script is the visible output for messages sent to the page.
 */
package de.garnotix.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class JSBridgeTest {
  private lateinit var main: MainActivity
  private lateinit var webView: WebView
  private lateinit var bridge: JSBridge

  /**
   * This payload has both a url and an episodeId; getSession is expected to return this exact
   * string, not a reformatted one.
   */
  private val payload = """{"url":"https://cdn.example/e1.m3u8","episodeId":"e1"}"""

  @Before
  fun launch() {
    main = launchMain().get()
    webView = contentOf(main) as WebView
    bridge = shadowOf(webView).getJavascriptInterface("HorrorJunkBridge") as JSBridge
  }

  /** Plays through the bridge and builds the player from the intent that the bridge started. */
  private fun play(json: String = payload): ActivityController<PlayerActivity> {
    assertTrue(bridge.playStream(json))
    // nextStartedActivity consumes the started intent, so each play call builds the player that
    // this call started; setup runs create, start and resume.
    return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
  }

  /**
   * Index 0 is the VideoView because PlayerActivity adds it before the loading label.
   */
  private fun videoOf(player: PlayerActivity) = (contentOf(player) as ViewGroup).getChildAt(0) as VideoView

  private fun prepare(player: PlayerActivity): ShadowVideoView {
    val video = shadowOf(videoOf(player))
    // Robolectric never prepares a stream, so the test fires the prepared listener by hand, which
    // starts playback.
    video.onPreparedListener.onPrepared(null)
    return video
  }

  private fun script() = shadowOf(webView).lastEvaluatedJavascript

  @Test
  fun closeExitsApp() {
    bridge.exitApp()
    assertTrue(main.isFinishing)
  }

  @Test
  fun playOpensPlayerOnStream() {
    val player = play().get()
    val loading = (contentOf(player) as ViewGroup).getChildAt(1) as TextView
    assertEquals(player.getString(R.string.loading), loading.text.toString())
    val video = prepare(player)
    assertEquals("https://cdn.example/e1.m3u8", video.videoURIString)
    assertEquals(ShadowVideoView.START, video.currentVideoState)
    assertEquals(View.GONE, loading.visibility)
  }

  @Test
  fun playbackErrorShowsNoInternetAndCloses() {
    val player = play().get()
    // The error codes 1 and 0 are only arguments; any error gives the same toast and close.
    shadowOf(videoOf(player)).onErrorListener.onError(null, 1, 0)
    assertEquals(player.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast())
    assertTrue(player.isFinishing)
  }

  @Test
  fun unusablePayloadAnswersFalseAndStartsNothing() {
    // One payload fails to parse and the other has no url; neither may set the session or start an
    // activity.
    assertFalse(bridge.playStream("{not json"))
    assertFalse(bridge.playStream("""{"episodeId":"e1"}"""))
    assertNull(shadowOf(main).nextStartedActivity)
    assertNull(bridge.getSession())
  }

  @Test
  fun pauseResumeSeekAndStopReachPlayer() {
    val player = play().get()
    val video = prepare(player)
    bridge.pauseStream()
    // Bridge calls only post broadcasts, and idling delivers them to the player before its state
    // is read.
    idleMain()
    assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
    bridge.resumeStream()
    idleMain()
    assertEquals(ShadowVideoView.START, video.currentVideoState)
    // An absolute seek to 12.5 s becomes 12500 ms.
    bridge.seekStream(12.5)
    idleMain()
    assertEquals(12500, videoOf(player).currentPosition)
    bridge.stopStream()
    idleMain()
    assertTrue(player.isFinishing)
  }

  @Test
  fun overlayCommandsReachPlayer() {
    val player = play().get()
    val video = prepare(player)
    bridge.overlayCommand("""{"command":["seek",10,"absolute"]}""")
    // An absolute seek to 10 s, then a relative seek of -4 s from 10000 ms, lands at 6000.
    bridge.overlayCommand("""["seek",-4]""")
    idleMain()
    assertEquals(6000, videoOf(player).currentPosition)
    // cycle flips the tracked paused flag, so two cycles pause and then resume.
    bridge.overlayCommand("""["cycle","pause"]""")
    idleMain()
    assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
    bridge.overlayCommand("""["cycle","pause"]""")
    idleMain()
    assertEquals(ShadowVideoView.START, video.currentVideoState)
    // set with "yes" pauses just as set_property with true does.
    bridge.overlayCommand("""["set","pause","yes"]""")
    idleMain()
    assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
  }

  @Test
  fun sessionIsOpenStreamUntilStopOrClose() {
    assertNull(bridge.getSession())
    play()
    assertEquals(payload, bridge.getSession())
    bridge.stopStream()
    assertNull(bridge.getSession())
    val player = play()
    assertEquals(payload, bridge.getSession())
    // finish before destroy makes isFinishing true, so onDestroy sends the close broadcast that
    // clears the session.
    player.get().finish()
    player.pause().stop().destroy()
    idleMain()
    assertNull(bridge.getSession())
  }

  @Test
  fun endReachesPageWithEpisodeIdThenClose() {
    val player = play()
    // Completion posts ACTION_ENDED, and the page script is expected to carry the quoted id.
    prepare(player.get()).onCompletionListener.onCompletion(null)
    idleMain()
    assertTrue(script().contains("'garnotix:episode-ended'") && script().contains("\"e1\""))
    // Destroying after completion's finish sends the close, which shows up as a later script.
    player.pause().stop().destroy()
    idleMain()
    assertTrue(script().contains("'garnotix:player-closed'"))
  }

  @Test
  fun endWithoutEpisodeIdOnlyCloses() {
    // Without an episodeId the ended broadcast carries a null extra, so the page is expected to
    // get only the close.
    val player = play("""{"url":"https://cdn.example/trailer.mp4"}""")
    prepare(player.get()).onCompletionListener.onCompletion(null)
    player.pause().stop().destroy()
    idleMain()
    assertTrue(script().contains("'garnotix:player-closed'"))
    assertFalse(script().contains("episode-ended"))
  }

  @Test
  fun playerClosedIsSentOnceAndNotOnConfigurationChange() {
    var closed = 0
    LocalBroadcastManager.getInstance(main).registerReceiver(object : BroadcastReceiver() {
      override fun onReceive(ctx: Context?, intent: Intent?) { closed++ }
    }, IntentFilter(PlayerActivity.ACTION_CLOSED))
    // recreate destroys the activity without finishing it, so no close may be counted.
    val player = play().recreate()
    idleMain()
    assertEquals(0, closed)
    // stopStream makes the player finish, so the later destroy sends exactly one close.
    bridge.stopStream()
    idleMain()
    player.pause().stop().destroy()
    idleMain()
    assertEquals(1, closed)
  }

  @Test
  fun timeAndPauseReachPageAndNoTickWhilePaused() {
    val player = play().get()
    prepare(player)
    bridge.seekStream(3.0)
    // One simulated second lets the first tick run; the position set by the seek is 3000 ms, which
    // JSONObject writes as 3.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(script().contains("__hj_event: \"mpv:time\""))
    assertTrue(script().contains("\"time\":3"))
    bridge.pauseStream()
    idleMain()
    val paused = script()
    assertTrue(paused.contains("__hj_event: \"mpv:property\""))
    assertTrue(paused.contains("{\"name\":\"pause\",\"value\":true}"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    // Three more seconds while paused must add no script, because pausing removed the pending
    // tick.
    assertEquals(paused, script())
  }
}

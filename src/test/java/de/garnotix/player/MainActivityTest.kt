/*
 * These Robolectric tests pin down MainActivity through what it leaves on the shadow WebView and
 * shadow activity: the loaded url, settings, evaluated script, started intents, logs and lifecycle
 * calls. The request helper builds a minimal WebResourceRequest for the WebViewClient callbacks.
 * The broadcast helper sends a local broadcast and idles the main looper, so the receiver runs
 * before the assertion. Several tests compare the last evaluated script before and after an action
 * to show that the action injected nothing. System features, UI mode and the default
 * uncaught-exception handler are put back within the test that changes them.
 */
package de.garnotix.player

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Process
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun webViewOf(activity: MainActivity) = contentOf(activity) as WebView

  private fun script(webView: WebView) = shadowOf(webView).lastEvaluatedJavascript

  /**
   * Only the url and the main-frame flag vary; the other members return fixed values that satisfy
   * the interface.
   */
  private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  private fun broadcast(activity: MainActivity, intent: Intent) {
    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
    // LocalBroadcastManager delivers on the main looper, so idling is needed before the script is
    // read.
    idleMain()
  }

  @Test
  fun launcherStartsMainActivity() {
    val activity = launchMain().get()
    val webView = webViewOf(activity)
    assertEquals(MainActivity.APP_URL, shadowOf(webView).lastLoadedUrl)
    assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    // Robolectric's CookieManager keeps no third-party setting.
    assertTrue(CookieManager.getInstance().acceptCookie())
    // The flag is tested with a bitwise and, since other window flags may be set as well.
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    // This suffix is expected on a phone; the TV test expects a different suffix.
    assertTrue(webView.settings.userAgentString.endsWith(" GarnotixPlayerMobile/0.2.0"))
    assertTrue(shadowOf(webView).getJavascriptInterface("HorrorJunkBridge") is JSBridge)
  }

  @Test
  fun pageStartAndFinishInjectMobilePolyfill() {
    val webView = webViewOf(launchMain().get())
    val client = shadowOf(webView).webViewClient
    client.onPageStarted(webView, MainActivity.APP_URL, null)
    assertTrue(script(webView).contains("platform: 'android-mobile'"))
    // A dummy script is evaluated first, so the next check sees only what onPageFinished injects
    // and not what was left over from onPageStarted.
    webView.evaluateJavascript("0", null)
    client.onPageFinished(webView, MainActivity.APP_URL)
    assertTrue(script(webView).contains("window.HorrorJunk = {"))
    // A phone page gets neither the TV mode class nor spatial navigation.
    assertFalse(script(webView).contains("classList.add('tv-mode'"))
    assertFalse(script(webView).contains("__garnotixTvNavInstalled"))
  }

  @Test
  fun eachTvSignalGivesTvPolyfillWithSpatialNavigation() {
    val context = RuntimeEnvironment.getApplication()
    val packages = shadowOf(context.packageManager)
    val uiMode = shadowOf(context.getSystemService(UiModeManager::class.java))
    // Each lambda turns one TV signal on or off, so every signal is tested on its own.
    val signals = listOf<(Boolean) -> Unit>(
      { packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, it) },
      { packages.setSystemFeature("amazon.hardware.fire_tv", it) },
      {
        uiMode.setCurrentModeType(
          if (it) Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL
        )
      },
    )
    for (signal in signals) {
      signal(true)
      // A new activity is launched after the signal is set, and its user agent and polyfill are
      // checked.
      val webView = webViewOf(launchMain().get())
      assertTrue(webView.settings.userAgentString.endsWith(" GarnotixPlayerTV/0.2.0"))
      shadowOf(webView).webViewClient.onPageFinished(webView, MainActivity.APP_URL)
      val polyfill = script(webView)
      assertTrue(polyfill.contains("platform: 'android-tv'"))
      assertTrue(polyfill.contains("classList.add('tv-mode', 'android-app')"))
      assertTrue(polyfill.contains("__garnotixTvNavInstalled") && polyfill.contains("setInitialFocus"))
      // Turning the signal off restores the device before the next one, so only one signal is on
      // at a time.
      signal(false)
    }
  }

  @Test
  fun ownDomainsStayInAppAndOtherHostsOpenOutside() {
    val activity = launchMain().get()
    val webView = webViewOf(activity)
    val client = shadowOf(webView).webViewClient
    // false keeps navigation inside the WebView; these hosts and about:blank are expected to count
    // as the app's own.
    for (url in listOf("https://appsite.example/tv", "https://www.playersite.example/a", "about:blank")) {
      assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
    }
    assertNull(shadowOf(activity).nextStartedActivity)
    // true means the activity took the link, and an ACTION_VIEW intent for it is expected.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://notappsite.example/x")))
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("https://notappsite.example/x", started.dataString)
    // A device with no app for the link keeps the page and the process.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    // checkActivities makes startActivity throw when nothing resolves the intent, and the test
    // still expects true with no crash.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://notappsite.example/y")))
  }

  @Test
  fun goneRendererGivesNewWebViewAndOnlyMainFrameErrorsAreLogged() {
    val controller = launchMain()
    val webView = webViewOf(controller.get())
    val client = shadowOf(webView).webViewClient
    // A page other than APP_URL is loaded, so the reload after the crash can be seen to go back to
    // APP_URL.
    webView.loadUrl("https://appsite.example/watch")
    // Returning true tells the WebView that the crash was handled; the old view is expected to be
    // destroyed and replaced.
    assertTrue(client.onRenderProcessGone(webView, null))
    idleMain()
    assertTrue(shadowOf(webView).wasDestroyCalled())
    // The content view is read again, because the old reference still points at the destroyed
    // WebView.
    val fresh = webViewOf(controller.get())
    assertNotSame(webView, fresh)
    assertEquals(MainActivity.APP_URL, shadowOf(fresh).lastLoadedUrl)

    val error = object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "offline"
    }
    // Logs are cleared so only errors from here on count, and a subresource failure must log
    // nothing.
    ShadowLog.clear()
    client.onReceivedError(webView, request("https://cdn.example/a.js", mainFrame = false), error)
    assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty())
    // A main-frame failure logs exactly one line under the MainActivity tag.
    client.onReceivedError(webView, request(MainActivity.APP_URL), error)
    assertEquals(1, ShadowLog.getLogsForTag("MainActivity").size)
  }

  @Test
  fun playerEndedGivesPageQuotedEpisodeIdAndNothingWithoutOne() {
    val activity = launchMain().get()
    val webView = webViewOf(activity)
    // The quote in the id must come out escaped, which shows the id is written into the script as
    // a JSON string and not pasted in raw.
    broadcast(activity, Intent("de.garnotix.player.PLAYER_ENDED").putExtra("episodeId", "ab\"c"))
    val ended = script(webView)
    assertTrue(ended.contains("'garnotix:episode-ended'"))
    assertTrue(ended.contains("episodeId: \"ab\\\"c\""))
    broadcast(activity, Intent("de.garnotix.player.PLAYER_ENDED"))
    // An end without an id must leave the last script unchanged.
    assertEquals(ended, script(webView))
  }

  @Test
  fun playerClosedGivesPageEventAndMessage() {
    val activity = launchMain().get()
    broadcast(activity, Intent("de.garnotix.player.PLAYER_CLOSED"))
    val closed = script(webViewOf(activity))
    assertTrue(closed.contains("'garnotix:player-closed'"))
    // The close reaches the page both as a page event and as an mpv:closed message for bridge
    // listeners.
    assertTrue(closed.contains("__hj_event: 'mpv:closed'"))
  }

  @Test
  fun mediaKeysBecomeSpaceAndOtherKeysGoOn() {
    val activity = launchMain().get()
    val webView = webViewOf(activity)
    // Play/pause is expected to reach the page as a synthetic Space key and to be consumed.
    val play = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
    assertTrue(activity.onKeyDown(play.keyCode, play))
    val space = script(webView)
    assertTrue(space.contains("code:'Space'"))
    val other = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
    // Other keys return false so the system handles them, and no script may run.
    assertFalse(activity.onKeyDown(other.keyCode, other))
    assertEquals(space, script(webView))
  }

  @Test
  fun backWalksWebViewHistoryFirst() {
    val activity = launchMain().get()
    val webView = shadowOf(webViewOf(activity))
    webView.setCanGoBack(true)
    activity.onBackPressed()
    assertEquals(1, webView.goBackInvocations)
    assertFalse(activity.isFinishing)
    webView.setCanGoBack(false)
    activity.onBackPressed()
    // The goBack count stays at 1 on the second press, so with no history the activity finishes.
    assertEquals(1, webView.goBackInvocations)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun webViewFollowsLifecycleAndReceiversGoOnDestroy() {
    val controller = launchMain()
    val webView = webViewOf(controller.get())
    assertTrue(shadowOf(webView).wasOnResumeCalled())
    controller.pause()
    assertTrue(shadowOf(webView).wasOnPauseCalled())
    val before = script(webView)
    controller.stop().destroy()
    assertTrue(shadowOf(webView).wasDestroyCalled())
    // Broadcasts sent after destroy must not reach the page, so the receivers are expected to be
    // unregistered.
    broadcast(controller.get(), Intent("de.garnotix.player.PLAYER_CLOSED"))
    broadcast(controller.get(), Intent("de.garnotix.player.PLAYER_ENDED").putExtra("episodeId", "1"))
    assertEquals(before, script(webView))
  }

  @Test
  fun uncaughtExceptionIsLoggedAndEndsProcess() {
    // The handler is process-wide, so the previous one is saved and restored in finally.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    launchMain()
    try {
      // The installed handler is called directly; the throwable is expected to be logged once
      // under GarnotixCrash and the process killed.
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
      assertEquals("boom", ShadowLog.getLogsForTag("GarnotixCrash").single().throwable.message)
      // ShadowProcess records the kill instead of ending the test process.
      assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(previous)
    }
  }
}

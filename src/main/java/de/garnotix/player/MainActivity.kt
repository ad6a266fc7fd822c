/*
 * Hosts the web app in one full-screen WebView and connects it to native playback and device
 * input. On each page start and finish the activity injects a script that defines
 * window.HorrorJunk and forwards player and window calls to a JSBridge registered as
 * HorrorJunkBridge. On TV devices the script also adds arrow-key spatial navigation. Broadcasts
 * from PlayerActivity flow back into the page as DOM events and postMessage payloads, which the
 * script's listener map hands to subscribers. Media keys, the back key and lifecycle calls are
 * passed on to the WebView, and onDestroy unregisters both receivers before destroying it.
 */
package de.garnotix.player

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject

/**
 * webView and bridge are lateinit and assigned in onCreate, and the receivers, onKeyDown,
 * onBackPressed, onPause, onResume and onDestroy all read webView, so each relies on onCreate
 * having run first.
 */
class MainActivity : AppCompatActivity() {
  private lateinit var webView: WebView
  /**
   * Registered with the WebView under the name HorrorJunkBridge; the injected script reaches
   * native code only through this object.
   */
  private lateinit var bridge: JSBridge
  /**
   * Kept as fields so onDestroy can unregister exactly the instances registered in onCreate; they
   * stay null until then, and the safe calls in onDestroy allow for that.
   */
  private var playerEndedReceiver: BroadcastReceiver? = null
  private var playerClosedReceiver: BroadcastReceiver? = null

  companion object {
    /**
     * Loaded as the last step of onCreate, so it is also the page shown again after recreate()
     * rebuilds the activity when the renderer is lost.
     */
    const val APP_URL = "https://appsite.example"

    /** Detect Android TV / Google TV / Fire TV from UI mode + hardware features. */
    private fun isTvDevice(ctx: Context): Boolean {
      // Returns true at the first check that matches: the leanback feature, then a vendor TV
      // feature string, then the current UI mode type. buildPolyfill and the user-agent setup each
      // call this on their own, so both always agree on the result.
      val pm = ctx.packageManager
      if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
      if (pm.hasSystemFeature("amazon.hardware.fire_tv")) return true
      // as? gives null if the service is missing or is not a UiModeManager, and the null-safe
      // compare below then makes the result false.
      val uiMode = ctx.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
      return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * JS polyfill injected on every page start and finish. Exposes window.HorrorJunk
     * (window.HorrorJunk.window.close(), window.HorrorJunk.mpv.play(...), etc) and
     * proxies calls to our Kotlin JSBridge via the @JavascriptInterface.
     */
    private fun buildPolyfill(ctx: Context): String {
      // The script is evaluated twice per page load. It returns at once if window.HorrorJunk
      // already exists, and it stops with a console warning if the bridge object is absent.
      // Incoming window messages may carry JSON text or an object. Only an __hj_event whose name
      // is already a key in the listener map is dispatched, and a throwing callback doesn't stop
      // the others. Every on() call returns a function that removes that callback. mpv.play
      // resolves ok from the bridge's boolean, and getSession parses the bridge's string, or an
      // empty object when that string is empty.
      val isTV = isTvDevice(ctx)
      // isTV decides the html classes, the isTV and platform fields, and whether the navigation
      // block is emitted at all. That block catches arrow keydowns in the capture phase, skips
      // inputs, textareas and editable content, cancels the event, and moves focus to what
      // pickInDirection returns. zoneOf checks the consent and menu selectors first, then the top
      // bar, then the sidebar, and defaults to main. Candidates must match FOCUSABLE, be at least
      // 2×2 px, be visible, have opacity of at least 0.1 and not be aria-hidden.
      val platform = if (isTV) "android-tv" else "android-mobile"
      // Shortcuts run first. Up from main picks the top-bar tab nearest in x, but only when no
      // main element lies above. Down from the top bar picks the main element with the smallest
      // top plus half its x-offset. Left from main and Right from the sidebar pick the vertically
      // nearest element of the other zone. Otherwise, within the same zone, overlapping elements
      // past the edge win by nearest edge. Failing that, the score is main-axis distance plus four
      // times the cross-axis distance: going down, 100 px below and 10 px aside scores 140 and
      // beats 50 below and 30 aside at 170.
      return """
        (function() {
          if (window.HorrorJunk) return;
          const bridge = window.HorrorJunkBridge;
          if (!bridge) {
            console.warn('[garnotix-android] HorrorJunkBridge not injected');
            return;
          }
          // Event-Listener-Map: bridge schickt Events via postMessage zurück
          const listeners = { 'mpv:closed': [], 'mpv:time': [], 'mpv:property': [] };
          window.addEventListener('message', (e) => {
            try {
              const m = typeof e.data === 'string' ? JSON.parse(e.data) : e.data;
              if (m && m.__hj_event && listeners[m.__hj_event]) {
                listeners[m.__hj_event].forEach(cb => { try { cb(m.payload); } catch {} });
              }
            } catch {}
          });
          const on = (ev, cb) => {
            listeners[ev] = listeners[ev] || [];
            listeners[ev].push(cb);
            return () => {
              listeners[ev] = listeners[ev].filter(x => x !== cb);
            };
          };
          // TV-Mode: <html> bekommt class="tv-mode" damit globals.css
          // dickere Fokus-Ringe und größere Targets anwenden kann.
          ${if (isTV) "document.documentElement.classList.add('tv-mode', 'android-app');" else "document.documentElement.classList.add('android-app');"}
          window.HorrorJunk = {
            isDesktop: false,
            isAndroid: true,
            isTV: $isTV,
            platform: '$platform',
            window: {
              minimize: () => Promise.resolve(),
              maximize: () => Promise.resolve(),
              close: () => { bridge.exitApp(); return Promise.resolve(); },
              isMaximized: () => Promise.resolve(true),
            },
            miniPlayer: {
              open: () => Promise.resolve(),
              close: () => Promise.resolve(),
            },
            updates: {
              check: () => Promise.resolve(),
              checkSilent: () => Promise.resolve(),
              download: () => Promise.resolve({ ok: false }),
              install: () => Promise.resolve(),
              manualInstall: () => Promise.resolve({ ok: false }),
              onStatus: () => () => {},
            },
            checkForUpdates: () => Promise.resolve(),
            onMediaKey: () => () => {},
            mpv: {
              isAvailable: () => Promise.resolve(true),
              play: (payload) => {
                return new Promise((resolve) => {
                  const ok = bridge.playStream(JSON.stringify(payload));
                  resolve(ok ? { ok: true } : { ok: false, error: 'spawn failed' });
                });
              },
              stop: () => { bridge.stopStream(); return Promise.resolve({ ok: true }); },
              pause: () => { bridge.pauseStream(); return Promise.resolve(true); },
              resume: () => { bridge.resumeStream(); return Promise.resolve(true); },
              seek: (sec) => { bridge.seekStream(sec); return Promise.resolve(true); },
              onClosed: (cb) => on('mpv:closed', cb),
              onTime: (cb) => on('mpv:time', cb),
              onTelemetry: () => () => {},
            },
            overlay: {
              setIgnoreMouseEvents: () => Promise.resolve(true),
              command: (cmd) => {
                bridge.overlayCommand(JSON.stringify(cmd));
                return Promise.resolve({ ok: true });
              },
              closeStream: () => { bridge.stopStream(); return Promise.resolve({ ok: true }); },
              getSession: () => Promise.resolve(JSON.parse(bridge.getSession() || '{}')),
              onProperty: (cb) => on('mpv:property', cb),
            },
          };
          console.log('[garnotix-android] HorrorJunk polyfill loaded, platform=$platform isTV=$isTV');

          // === TV Spatial Navigation ===
          // Fire-TV-Remote sendet D-Pad-Keys an WebView. WebView mappt sie
          // auf KeyboardEvent (ArrowUp/Down/Left/Right + Enter). Browser-Default
          // ist "Tab-Navigation", aber das ignoriert räumliche Position →
          // Springt unsinnig durch DOM-Order. Wir bauen 2D-Spatial-Navigation:
          // findet das Element das in der Pfeilrichtung räumlich am nächsten ist.
          ${if (isTV) """
          (function() {
            if (window.__garnotixTvNavInstalled) return;
            window.__garnotixTvNavInstalled = true;
            const FOCUSABLE = 'a[href], button:not([disabled]), input:not([disabled]), [tabindex]:not([tabindex="-1"])';

            // Zone-Erkennung — via closest() für Robustheit:
            //  - 'cookie' (höchste Priorität): Consent-Banner
            //  - 'tvtop' : TV-TopBar (/tv/* Routes)
            //  - 'sidebar': linke Navigation (web/mobile Layout)
            //  - 'main' (default): alles andere inkl. Header
            function zoneOf(el) {
              if (!el || !el.closest) return 'main';
              // Cookie/Consent + Mobile-Menü: höchste Prio (.cb = GARNOTIX ConsentBanner)
              if (el.closest('.cb, [class^="cb__"], [class*=" cb__"], .consent-banner, .cookie-banner, [data-consent], #cookie-consent, .hj-cookie, .tb__mobile')) return 'cookie';
              if (el.closest('.tv-topbar')) return 'tvtop';
              if (el.closest('aside.sn, .sn, [class^="sn__"], [class*=" sn__"]')) return 'sidebar';
              return 'main';
            }

            function focusables() {
              return Array.from(document.querySelectorAll(FOCUSABLE)).filter(el => {
                const r = el.getBoundingClientRect();
                if (r.width < 2 || r.height < 2) return false;
                const s = getComputedStyle(el);
                if (s.visibility === 'hidden' || s.display === 'none' || parseFloat(s.opacity) < 0.1) return false;
                if (el.getAttribute('aria-hidden') === 'true') return false;
                return true;
              });
            }

            function pickInDirection(active, dir) {
              const a = active.getBoundingClientRect();
              const aZone = zoneOf(active);
              const cands = focusables().filter(el => el !== active);

              // TV-TopBar: UP von Main → TopBar (nächstgelegene Tab in X-Richtung).
              // DOWN von TopBar → erstes Tile im Main. So bleibt die Nav vorhersehbar.
              if (dir === 'ArrowUp' && aZone === 'main') {
                const topCands = cands.filter(el => zoneOf(el) === 'tvtop');
                if (topCands.length > 0) {
                  const aCx = (a.left + a.right) / 2;
                  topCands.sort((x, y) => {
                    const xr = x.getBoundingClientRect(), yr = y.getBoundingClientRect();
                    const xCx = (xr.left + xr.right) / 2;
                    const yCx = (yr.left + yr.right) / 2;
                    return Math.abs(xCx - aCx) - Math.abs(yCx - aCx);
                  });
                  // Nur wenn keine Main-Kandidaten oberhalb existieren
                  const upInMain = cands.filter(el => {
                    if (zoneOf(el) !== 'main') return false;
                    const r = el.getBoundingClientRect();
                    return r.bottom < a.top - 4;
                  });
                  if (upInMain.length === 0) return topCands[0];
                }
              }
              if (dir === 'ArrowDown' && aZone === 'tvtop') {
                const mainCands = cands.filter(el => zoneOf(el) === 'main');
                if (mainCands.length > 0) {
                  const aCx = (a.left + a.right) / 2;
                  mainCands.sort((x, y) => {
                    const xr = x.getBoundingClientRect(), yr = y.getBoundingClientRect();
                    // Bevorzuge oberen Bereich (kleinster top), und in X-Nähe
                    const dxX = Math.abs((xr.left + xr.right) / 2 - aCx);
                    const dyY = Math.abs((yr.left + yr.right) / 2 - aCx);
                    return (xr.top + dxX * 0.5) - (yr.top + dyY * 0.5);
                  });
                  return mainCands[0];
                }
              }

              // ZUERST: LEFT von Main → direkt in Sidebar (statt erst zum
              // Logo im Header zu wandern). RIGHT von Sidebar → zurück in Main.
              if (dir === 'ArrowLeft' && aZone === 'main') {
                const sidebarCands = cands.filter(el => zoneOf(el) === 'sidebar');
                if (sidebarCands.length > 0) {
                  // Nimm das mit kleinster vertikaler Distanz (mit Y-Overlap bevorzugt)
                  sidebarCands.sort((x, y) => {
                    const xr = x.getBoundingClientRect(), yr = y.getBoundingClientRect();
                    const xCy = (xr.top + xr.bottom) / 2;
                    const yCy = (yr.top + yr.bottom) / 2;
                    const aCy = (a.top + a.bottom) / 2;
                    return Math.abs(xCy - aCy) - Math.abs(yCy - aCy);
                  });
                  return sidebarCands[0];
                }
              }
              if (dir === 'ArrowRight' && aZone === 'sidebar') {
                const mainCands = cands.filter(el => zoneOf(el) === 'main');
                if (mainCands.length > 0) {
                  mainCands.sort((x, y) => {
                    const xr = x.getBoundingClientRect(), yr = y.getBoundingClientRect();
                    const xCy = (xr.top + xr.bottom) / 2;
                    const yCy = (yr.top + yr.bottom) / 2;
                    const aCy = (a.top + a.bottom) / 2;
                    return Math.abs(xCy - aCy) - Math.abs(yCy - aCy);
                  });
                  return mainCands[0];
                }
              }

              // Phase 1: Strict direction + Achsen-Overlap + GLEICHE ZONE
              const sameZoneOverlap = cands.filter(el => {
                if (zoneOf(el) !== aZone) return false;
                const r = el.getBoundingClientRect();
                if (dir === 'ArrowDown')  return r.top    > a.bottom - 4 && r.right > a.left && r.left < a.right;
                if (dir === 'ArrowUp')    return r.bottom < a.top    + 4 && r.right > a.left && r.left < a.right;
                if (dir === 'ArrowRight') return r.left   > a.right  - 4 && r.bottom > a.top && r.top < a.bottom;
                if (dir === 'ArrowLeft')  return r.right  < a.left   + 4 && r.bottom > a.top && r.top < a.bottom;
              });

              if (sameZoneOverlap.length) {
                sameZoneOverlap.sort((x, y) => {
                  const xr = x.getBoundingClientRect(), yr = y.getBoundingClientRect();
                  if (dir === 'ArrowDown')  return xr.top - yr.top;
                  if (dir === 'ArrowUp')    return yr.bottom - xr.bottom;
                  if (dir === 'ArrowRight') return xr.left - yr.left;
                  if (dir === 'ArrowLeft')  return yr.right - xr.right;
                });
                return sameZoneOverlap[0];
              }

              // Phase 2: GLEICHE ZONE, nearest in Richtung (egal ob Overlap)
              const sameZoneAny = cands.filter(el => {
                if (zoneOf(el) !== aZone) return false;
                const r = el.getBoundingClientRect();
                const rCy = (r.top + r.bottom) / 2, rCx = (r.left + r.right) / 2;
                const aCx = (a.left + a.right) / 2, aCy = (a.top + a.bottom) / 2;
                if (dir === 'ArrowDown')  return rCy > aCy + 4;
                if (dir === 'ArrowUp')    return rCy < aCy - 4;
                if (dir === 'ArrowRight') return rCx > aCx + 4;
                if (dir === 'ArrowLeft')  return rCx < aCx - 4;
              });

              // Phase 3: andere Zone — nur bei ArrowLeft (in Sidebar) / ArrowRight
              // (aus Sidebar raus) erlauben. Down/Up bleibt in Zone gefangen,
              // außer es gibt gar nichts mehr.
              let pool = sameZoneAny;
              if (pool.length === 0 && (dir === 'ArrowLeft' || dir === 'ArrowRight')) {
                pool = cands.filter(el => {
                  const r = el.getBoundingClientRect();
                  const rCx = (r.left + r.right) / 2, rCy = (r.top + r.bottom) / 2;
                  const aCx = (a.left + a.right) / 2, aCy = (a.top + a.bottom) / 2;
                  if (dir === 'ArrowRight') return rCx > aCx + 4;
                  if (dir === 'ArrowLeft')  return rCx < aCx - 4;
                });
              }

              let best = null, bestD = Infinity;
              for (const el of pool) {
                const r = el.getBoundingClientRect();
                const aCx = (a.left + a.right) / 2, aCy = (a.top + a.bottom) / 2;
                const dx = (r.left + r.right) / 2 - aCx;
                const dy = (r.top + r.bottom) / 2 - aCy;
                const d = (dir === 'ArrowDown' || dir === 'ArrowUp')
                  ? Math.abs(dy) + Math.abs(dx) * 4
                  : Math.abs(dx) + Math.abs(dy) * 4;
                if (d < bestD) { bestD = d; best = el; }
              }
              return best;
            }

            let lastFocused = null;
            document.addEventListener('focusin', (e) => { lastFocused = e.target; });

            document.addEventListener('keydown', (e) => {
              const tag = (e.target && e.target.tagName) || '';
              if (tag === 'INPUT' || tag === 'TEXTAREA' || (e.target && e.target.isContentEditable)) return;
              if (!['ArrowUp','ArrowDown','ArrowLeft','ArrowRight'].includes(e.key)) return;

              e.preventDefault();
              e.stopImmediatePropagation();
              e.stopPropagation();

              // (Cookie-Banner-Priority nur beim ersten Tastendruck nach Seitenload —
              //  setInitialFocus() unten setzt den Fokus dort hin. Danach
              //  nicht mehr zwangsweise zurückzwingen, sonst kann der User
              //  nirgends anders hinnavigieren während der Banner unten klebt.)

              const active = (document.activeElement && document.activeElement !== document.body)
                ? document.activeElement
                : (lastFocused && document.contains(lastFocused) ? lastFocused : focusables()[0]);
              if (!active) return;

              const next = pickInDirection(active, e.key);
              if (next) {
                next.focus({ preventScroll: true });
                next.scrollIntoView({ block: 'center', inline: 'center', behavior: 'instant' });
              }
            }, true);

            function setInitialFocus() {
              if (document.activeElement && document.activeElement !== document.body) return;
              // Cookie-Banner zuerst (höchste Priorität)
              const banner = document.querySelector('.cb, .consent-banner, .cookie-banner, [data-consent], #cookie-consent, .hj-cookie');
              if (banner && banner.getBoundingClientRect().height > 0) {
                const first = banner.querySelector(FOCUSABLE);
                if (first) { first.focus(); return; }
              }
              // TV-Routes (/tv/*): erster fokussierbarer Knoten mit data-focus-first,
              // dann irgend ein focusable im tv-shell__main, dann fallback.
              const tvMain = document.querySelector('main.tv-shell__main');
              if (tvMain) {
                const preferred = tvMain.querySelector('[data-focus-first]:not([disabled])');
                if (preferred) { preferred.focus(); return; }
                const first = tvMain.querySelector(FOCUSABLE);
                if (first) { first.focus(); return; }
              }
              const main = document.querySelector('main, .hj-home, .shell__main, [role="main"]');
              if (main) {
                const first = main.querySelector(FOCUSABLE);
                if (first) { first.focus(); return; }
              }
              const fallback = focusables()[0];
              if (fallback) fallback.focus();
            }
            if (document.readyState === 'complete' || document.readyState === 'interactive') {
              setTimeout(setInitialFocus, 400);
            } else {
              document.addEventListener('DOMContentLoaded', () => setTimeout(setInitialFocus, 400));
            }
            console.log('[garnotix-tv] spatial navigation v4 (zone-aware) active');
          })();
          """ else ""}
        })();
      """.trimIndent()
    }
  }

  /**
   * The steps in onCreate keep an order: crash handler, WebView settings, JS interface and client
   * hooks, receivers, then the content view and loadUrl last, so every hook is in place before the
   * first page starts.
   */
  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Keep screen on while WebView active (effectively disables screensaver).
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Global crash handler — log the stack trace (tag GarnotixCrash), then kill the process.
    Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
      android.util.Log.e("GarnotixCrash", "Uncaught in thread ${thread.name}", ex)
      // The handler replaces the default one, so for threads without a handler of their own this
      // log line and the kill are the only handling an uncaught exception gets.
      android.os.Process.killProcess(android.os.Process.myPid())
    }

    // Built in code rather than inflated from a layout; setContentView near the end of onCreate
    // makes it the whole content of the activity.
    webView = WebView(this).apply {
      settings.apply {
        // JavaScript must be on for the injected script and the bridge, and DOM storage and the
        // database let the web app keep data in the WebView's storage.
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        // Without this, media playback started by the page would need a user gesture first.
        mediaPlaybackRequiresUserGesture = false
        // The page is laid out at the width its viewport meta tag asks for, and overview mode
        // zooms it out to fit the screen.
        useWideViewPort = true
        loadWithOverviewMode = true
        cacheMode = WebSettings.LOAD_DEFAULT
        // App-Token an den Standard-User-Agent anhängen.
        val appToken = if (isTvDevice(this@MainActivity)) "GarnotixPlayerTV" else "GarnotixPlayerMobile"
        // The token is appended after the default user agent, giving "<default UA>
        // GarnotixPlayerTV/0.2.0", so the engine's own tokens stay intact.
        userAgentString = "$userAgentString $appToken/${BuildConfig.VERSION_NAME}"
        setEnableSmoothTransition(true)
        loadsImagesAutomatically = true
      }
      // Cookies are accepted, including third-party cookies for this WebView, so content embedded
      // from other domains can keep its own cookies.
      CookieManager.getInstance().setAcceptCookie(true)
      CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
      // Hardware-Layer für flüssigeres Scrolling auf TV
      setLayerType(View.LAYER_TYPE_HARDWARE, null)
      // Overscroll deaktivieren.
      overScrollMode = View.OVER_SCROLL_NEVER
      // D-Pad Navigation aktivieren (focusable WebView für Arrow-Keys)
      isFocusable = true
      isFocusableInTouchMode = true
      // Gives the WebView key focus so D-pad events reach the page, where the TV script turns the
      // arrow keys into focus moves.
      requestFocus()
      // The bridge gets the activity and this WebView. The interface is added before loadUrl
      // because a JavaScript interface only shows up in pages loaded after it was added.
      bridge = JSBridge(this@MainActivity, this)
      addJavascriptInterface(bridge, "HorrorJunkBridge")

      // Besides injection, this client logs main-frame errors, recreates the activity when the
      // renderer is lost, and decides which hosts load in-app.
      webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
          super.onPageStarted(view, url, favicon)
          // Injecting at page start makes the object available as early as possible; the repeat at
          // page finish is skipped by the window.HorrorJunk guard when the first run already
          // defined it.
          view.evaluateJavascript(buildPolyfill(this@MainActivity), null)
        }
        override fun onPageFinished(view: WebView, url: String) {
          super.onPageFinished(view, url)
          view.evaluateJavascript(buildPolyfill(this@MainActivity), null)
        }
        // WebView-Renderer beendet: App-URL neu laden
        override fun onRenderProcessGone(
          view: WebView,
          detail: android.webkit.RenderProcessGoneDetail?
        ): Boolean {
          // detail is nullable here, so the log uses a safe call and prints didCrash=null when no
          // detail is given.
          android.util.Log.w(
            "MainActivity",
            "WebView renderer killed (didCrash=${detail?.didCrash()}), reloading…"
          )
          // true = wir behandeln's selbst (Activity stürzt nicht ab)
          return try {
            // Returning true tells the system the loss of the renderer was handled here. Returning
            // false lets the system end the app. A WebView whose renderer is gone can't be used
            // again, so the activity is recreated: onDestroy destroys it and onCreate builds a new
            // one on APP_URL.
            recreate()
            true
          } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Failed to reload WebView after renderer crash", e)
            // On failure, false lets the system end the app instead of continuing with a dead
            // renderer.
            false
          }
        }
        override fun onReceivedError(
          view: WebView,
          request: android.webkit.WebResourceRequest,
          error: android.webkit.WebResourceError
        ) {
          // Netzwerk-Fehler nur für Main-Frame loggen.
          if (request.isForMainFrame) {
            android.util.Log.w(
              "MainActivity",
              "WebView error on ${request.url}: ${error.errorCode} ${error.description}"
            )
          }
          super.onReceivedError(view, request, error)
        }
        override fun shouldOverrideUrlLoading(
          view: WebView,
          request: android.webkit.WebResourceRequest
        ): Boolean {
          // A URL with no host, such as a data: URL, returns false and loads inside the WebView.
          val host = request.url.host ?: return false
          // Keep navigation on the app's own domains in-app; open everything else externally
          val appDomains = listOf("appsite.example", "appsite-intl.example", "playersite.example")
          if (appDomains.any { host.equals(it, ignoreCase = true) || host.endsWith(".$it", ignoreCase = true) }) {
            return false
          }
          // Every other host is handed to an external app through ACTION_VIEW. Returning true
          // cancels the load in the WebView, also when no app can open the link.
          try {
            startActivity(Intent(Intent.ACTION_VIEW, request.url))
          } catch (e: android.content.ActivityNotFoundException) {
            android.util.Log.w("MainActivity", "No app to open ${request.url}", e)
          }
          return true
        }
      }
      // A default WebChromeClient; its default callbacks handle browser UI events such as dialogs
      // and page titles.
      webChromeClient = WebChromeClient()
    }

    // Forwards "player ended" broadcasts to the WebView as window.dispatchEvent
    // with the finished episode id.
    playerEndedReceiver = object : BroadcastReceiver() {
      // A broadcast without the episode extra returns here and leaves the page untouched.
      override fun onReceive(ctx: Context?, intent: Intent?) {
        val episodeId = intent?.getStringExtra(PlayerActivity.EXTRA_EPISODE_ID) ?: return
        // JSONObject.quote turns the id into a double-quoted JSON string literal, so quotes or
        // backslashes in it stay inside the string in the generated script.
        val safeId = JSONObject.quote(episodeId)   // sicher escaped mit "..."
        webView.evaluateJavascript(
          """
          window.dispatchEvent(new CustomEvent('garnotix:episode-ended', {
            detail: { episodeId: $safeId }
          }));
          """.trimIndent(),
          null
        )
      }
    }
    // LocalBroadcastManager delivers only within this process. Each activity instance registers
    // one receiver per action here and removes it in onDestroy.
    LocalBroadcastManager.getInstance(this)
      .registerReceiver(playerEndedReceiver!!, IntentFilter(PlayerActivity.ACTION_ENDED))

    // Player geschlossen: an die WebView weiterleiten.
    playerClosedReceiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context?, intent: Intent?) {
        // The posted message has no payload field, so the script's mpv:closed callbacks are called
        // with undefined.
        webView.evaluateJavascript(
          // Custom-Event plus postMessage ('mpv:closed') für die Listener des Polyfills.
          """
          window.dispatchEvent(new CustomEvent('garnotix:player-closed'));
          // Auch postMessage fire'n für das alte mpv:closed-Listener-Modell
          try {
            window.postMessage(JSON.stringify({ __hj_event: 'mpv:closed' }), '*');
          } catch (e) {}
          """.trimIndent(),
          null
        )
      }
    }
    LocalBroadcastManager.getInstance(this)
      .registerReceiver(playerClosedReceiver!!, IntentFilter(PlayerActivity.ACTION_CLOSED))

    // The WebView is the entire content view, so it fills the window and keeps the focus given to
    // it above.
    setContentView(webView)
    // Runs last, after the bridge, client and receivers are set, so the first page start already
    // triggers injection.
    webView.loadUrl(APP_URL)
  }

  /**
   * The three play and pause keys become a synthetic Space keydown dispatched on window. Only
   * listeners registered on window see it, not those on document or on elements. Every other key
   * goes to the default handling.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    when (keyCode) {
      KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
      KeyEvent.KEYCODE_MEDIA_PLAY,
      KeyEvent.KEYCODE_MEDIA_PAUSE -> {
        webView.evaluateJavascript("window.dispatchEvent(new KeyboardEvent('keydown',{key:' ',code:'Space'}));", null)
        // Returning true consumes the key so the default handling doesn't act on it as well.
        return true
      }
    }
    return super.onKeyDown(keyCode, event)
  }

  /**
   * Back walks the WebView history first; on the first page it falls back to the default
   * behaviour, which finishes the activity.
   */
  override fun onBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack()
    } else {
      super.onBackPressed()
    }
  }

  override fun onPause() {
    super.onPause()
    // Pauses the WebView's processing while the activity is hidden; onResume below resumes it.
    webView.onPause()
  }

  override fun onResume() {
    super.onResume()
    webView.onResume()
  }

  /**
   * The receivers are removed before destroy, so a broadcast arriving later can't call
   * evaluateJavascript on a destroyed WebView. This also covers the recreate() path after a
   * renderer loss.
   */
  override fun onDestroy() {
    playerEndedReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    playerClosedReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    webView.destroy()
    super.onDestroy()
  }
}

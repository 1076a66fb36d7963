/*
 * Shows a video player for a movie or TV item inside a WebView, with a server picker and
 * season/episode steppers in portrait and corner overlay buttons in landscape. Once
 * PlayerViewModel reports resolved, the saved picks and resume point are applied one time. Only
 * after that restore does the screen load a URL from Servers.buildUrl, wrapped in an iframe inside
 * generated HTML. The wrapper's script reports the iframe load and playback messages through a
 * JavaScript interface to ProgressBridge, whose callbacks pass live progress to the view model and
 * record it at most every 9 seconds. The loading flag is reset before each page load and set again
 * by the iframe load event or a 12-second fallback, and leaving the screen restores the
 * orientation and the system bars.
 */
package com.ralmeria.app.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmeria.app.config.Servers
import kotlin.math.max
import kotlinx.coroutines.delay

private const val PLAYER_BASE_URL = "https://movies.sample-site.example/"

@Composable
fun PlayerScreen(
    mediaType: String,
    mediaId: Int,
    seasons: Int,
    onBack: () -> Unit,
    viewModel: PlayerViewModel = viewModel(factory = PlayerViewModel.factory(mediaId, mediaType)),
) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Only the exact string "tv" enables the steppers and season/episode values; for any other
    // type, record receives nulls for both.
    val isTv = mediaType == "tv"
    // Read from the current configuration, so rotating recomposes with the new value, which drives
    // the layout choice and the system-bar effect below.
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    var expanded by remember { mutableStateOf(false) }
    var server by remember { mutableIntStateOf(0) }
    var season by remember { mutableIntStateOf(1) }
    var episode by remember { mutableIntStateOf(1) }

    // Recomputed on every composition and used as a key of the failsafe effect, so changing the
    // server, season or episode restarts its 12 s timer.
    val playerUrl = Servers.buildUrl(mediaType, mediaId, season, episode, server)
    val loaded by viewModel.loaded.collectAsStateWithLifecycle()
    val live by viewModel.live.collectAsStateWithLifecycle()
    val resolved by viewModel.resolved.collectAsStateWithLifecycle()

    // Plain arrays act as mutable holders that the AndroidView update lambda can change without
    // triggering recomposition, unlike state objects.
    val loadedPlain = remember { arrayOf("") }
    val firstLoaded = remember { booleanArrayOf(false) }
    val resumeConsumed = remember { booleanArrayOf(false) }
    val resumeSeconds = remember { doubleArrayOf(0.0) }
    // Gates both effects below and every WebView load, so nothing loads or gets recorded with
    // default picks before the saved ones are applied.
    var restored by remember { mutableStateOf(false) }

    // Apply the initial progress once (resume point + episode/server picks).
    LaunchedEffect(resolved) {
        // The restored guard makes this a one-time step: if resolved flips again later, user picks
        // are not overwritten. If initial is null, restored still becomes true and the defaults
        // (server 0, S1 E1) stay.
        if (resolved && !restored) {
            viewModel.initial.value?.let { init ->
                if (isTv) {
                    init.season?.let { season = it }
                    init.episode?.let { episode = it }
                }
                // A stored server index outside Servers.list is ignored, so a shrunken list cannot
                // leave server pointing past its end.
                init.server?.let { if (it in Servers.list.indices) server = it }
                // Only a positive position becomes a resume point; zero or negative keeps
                // resumeSeconds at 0.0, which the first load treats as "no resume".
                init.position?.let { if (it > 0) resumeSeconds[0] = it }
            }
            restored = true
        }
    }

    // Seed a baseline entry once the item/server/episode is known.
    LaunchedEffect(season, episode, server, restored) {
        // Changing a key cancels the pending delay, so quick stepping (E1 to E2 to E3) records
        // only the pick that stays unchanged for 4 s.
        if (!restored) return@LaunchedEffect
        delay(4_000)
        viewModel.record(if (isTv) season else null, if (isTv) episode else null, server)
    }

    // Failsafe: force Play after 12s even if the player's "loaded" signal never fired.
    LaunchedEffect(playerUrl, restored) {
        if (!restored) return@LaunchedEffect
        delay(12_000)
        // Marks the player loaded even when the iframe load event never reaches the bridge, so the
        // loading overlay cannot stay up indefinitely.
        viewModel.onPlayerLoaded()
    }

    // Live values for use inside the (non-recomposing) JS bridge.
    val latestSeason = rememberUpdatedState(season)
    // These holders let the bridge callbacks, created once, read the latest picks instead of the
    // values from the first composition.
    val latestEpisode = rememberUpdatedState(episode)
    val latestServer = rememberUpdatedState(server)
    val latestIsTv = rememberUpdatedState(isTv)

    // remember has no keys, so one bridge instance lives for the whole screen; it is the same
    // object registered with the WebView in the factory.
    val bridge = remember {
        // lastSave starts at 0, so the first event always records. After that, events record at
        // most once per 9 s: with events at 0 s, 5 s and 9.5 s, only the first and third record.
        // onLive still runs for every event.
        val lastSave = longArrayOf(0L)
        ProgressBridge(
            onEvent = { pct, pos, dur, reportedSeason, reportedEpisode ->
                viewModel.onLive(pct, pos, dur)
                val now = System.currentTimeMillis()
                if (now - lastSave[0] >= 9_000) {
                    lastSave[0] = now
                    // A season or episode reported by the page wins over the stepper. For example,
                    // a next-episode message with season 2 and episode 5 records S2 E5 even while
                    // the stepper still shows E4.
                    val s = if (latestIsTv.value) (reportedSeason ?: latestSeason.value) else null
                    val e = if (latestIsTv.value) (reportedEpisode ?: latestEpisode.value) else null
                    // Persist the position too, so playback can resume there later.
                    viewModel.record(s, e, latestServer.value, pct, pos, dur)
                }
            },
            onPageReady = { viewModel.onPlayerLoaded() },
        )
    }

    // Hide / show the system bars when orientation switches.
    LaunchedEffect(isLandscape) {
        // With no Activity behind the context, the bars are left alone.
        val window = activity?.window ?: return@LaunchedEffect
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (isLandscape) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // In landscape, the hidden bars can be brought back briefly with a swipe and hide
            // again on their own.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Keyed on Unit, so it is set up once, and onDispose runs only when the screen leaves
    // composition.
    DisposableEffect(Unit) {
        // Restore orientation and system bars when leaving the player.
        onDispose {
            // Drops the orientation lock that the rotate buttons request, handing orientation back
            // to the system.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            activity?.window?.let { window ->
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        Column(Modifier.fillMaxSize()) {
            // Portrait shows the header and controls above the player. Landscape gives the player
            // the whole column and uses the overlay buttons further down instead.
            if (!isLandscape) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) { BackIcon() }
                    Text(
                        "Now Playing",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold,
                    )
                    IconButton(onClick = {
                        activity?.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }) { RotateIcon() }
                }

                // Controls row: server picker + season/episode steppers
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box {
                        OutlinedButton(onClick = { expanded = true }) {
                            // Falls back to the first server's name when the index is out of
                            // range.
                            Text(Servers.list.getOrElse(server) { Servers.list.first() }.name)
                        }
                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            Servers.list.forEachIndexed { i, s ->
                                DropdownMenuItem(
                                    text = { ServerItemText(s) },
                                    onClick = { server = i; expanded = false },
                                )
                            }
                        }
                    }
                    if (isTv) {
                        // max(seasons, 1) keeps the range non-empty; with seasons = 0 the stepper
                        // stays fixed at S1. Episodes are capped at 99 whatever the show has.
                        Stepper("S", season, min = 1, max = max(seasons, 1)) { season = it }
                        Stepper("E", episode, min = 1, max = 99) { episode = it }
                    }
                }
            }

            // Player surface
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The factory builds the WebView once. update re-runs whenever the state it reads
                // changes, which is where the page actually gets loaded.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        WebView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            setBackgroundColor(android.graphics.Color.BLACK)
                            with(settings) {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                // Lets the embedded player start playing without a tap.
                                mediaPlaybackRequiresUserGesture = false
                                loadWithOverviewMode = true
                                useWideViewPort = true
                                // Pop-ups and new windows from page scripts are refused, so
                                // playback stays in this single view.
                                javaScriptCanOpenWindowsAutomatically = false
                                setSupportMultipleWindows(false)
                            }
                            // A plain WebViewClient keeps navigations inside this WebView instead
                            // of handing them to an external browser.
                            webViewClient = WebViewClient()
                            // The chrome client needs an Activity, so without one the WebView gets
                            // none.
                            activity?.let { webChromeClient = FullscreenChromeClient(it) }
                            // The name must match the AndroidProgress object that the wrapper
                            // script calls.
                            addJavascriptInterface(bridge, "AndroidProgress")
                        }
                    },
                    // Leaving the player stops playback and frees the view and its JS bridge.
                    onRelease = { it.destroy() },
                    update = { webView ->
                        // Built from the current picks: a restore can run this before recomposition.
                        val playerUrl = Servers.buildUrl(mediaType, mediaId, season, episode, server)
                        if (restored && playerUrl.isNotBlank()) {
                            // The first load is the only one that may carry the resume point.
                            if (!firstLoaded[0]) {
                                firstLoaded[0] = true
                                // Stores the URL without the resume parameter, so the comparison
                                // below does not see a change just because the first load added
                                // one.
                                loadedPlain[0] = playerUrl
                                // Runs before every load so that loaded becomes true again only
                                // from the new page's ready signal or the failsafe.
                                viewModel.resetLoaded()
                                // On FIRST load, if we have a resume point, pre-apply the
                                // resume param to the URL so the player starts at the saved
                                // position (server 0 reads ?progress=<sec>; server 1 reads ?t=).
                                val resolvedUrl = if (!resumeConsumed[0] && resumeSeconds[0] > 0) {
                                    // Marked as used so the resume point is applied at most once
                                    // per screen.
                                    resumeConsumed[0] = true
                                    // Truncates toward zero: 754.9 saved seconds becomes 754.
                                    val sec = resumeSeconds[0].toInt()
                                    // Picks the separator from the existing query. For example,
                                    // "…/embed/42?x=1" gets "&progress=754", and a URL without "?"
                                    // gets "?progress=754". Any other server index loads the plain
                                    // URL.
                                    val sep = if (playerUrl.contains("?")) "&" else "?"
                                    when (server) {
                                        0 -> "$playerUrl${sep}progress=$sec"
                                        1 -> "$playerUrl${sep}t=$sec&continueprompt=false"
                                        else -> playerUrl
                                    }
                                } else playerUrl
                                // The wrapper HTML is loaded with PLAYER_BASE_URL as its base, so
                                // the page and the iframe's referrer use that origin instead of a
                                // data: origin.
                                webView.loadDataWithBaseURL(
                                    PLAYER_BASE_URL,
                                    playerWrapperHtml(resolvedUrl, server),
                                    "text/html",
                                    "utf-8",
                                    null,
                                )
                            } else if (playerUrl != loadedPlain[0]) {
                                loadedPlain[0] = playerUrl
                                viewModel.resetLoaded()
                                webView.loadDataWithBaseURL(
                                    PLAYER_BASE_URL,
                                    playerWrapperHtml(playerUrl, server),
                                    "text/html",
                                    "utf-8",
                                    null,
                                )
                            }
                        }
                    },
                )

                // The opaque overlay hides the WebView until the view model reports loaded.
                if (!loaded) {
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(Color(0xFF0B0B0F)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator(
                                color = MaterialTheme.colorScheme.primary,
                                strokeWidth = 3.dp,
                            )
                            Text(
                                "Loading player…",
                                modifier = Modifier.padding(top = 14.dp),
                                color = Color.White.copy(alpha = 0.85f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }

                // Missing live data counts as 0, and the value is clamped, so a reported 104.2 is
                // shown as 100.
                val pct = (live?.pct ?: 0.0).coerceIn(0.0, 100.0)
                // The bar appears only after loading and after some positive progress has been
                // reported.
                if (loaded && pct > 0.0) {
                    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                "${pct.toInt()}% watched",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0x99000000))
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                color = Color.White,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        LinearProgressIndicator(
                            progress = { (pct / 100.0).toFloat() },
                            modifier = Modifier.fillMaxWidth().height(3.dp),
                            color = MaterialTheme.colorScheme.primary,
                            trackColor = Color(0x33FFFFFF),
                        )
                    }
                }
            }
        }

        // Landscape corner buttons (close + orientation toggle over the video)
        if (isLandscape) {
            // Closing from landscape calls onBack directly. The orientation and bars are restored
            // by the DisposableEffect once the screen leaves composition.
            Surface(
                onClick = { onBack() },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
                    .size(42.dp),
                shape = CircleShape,
                color = Color(0x99000000),
            ) { CloseIcon() }

            // Requests portrait, which recomposes with isLandscape false and brings back the
            // header and controls.
            Surface(
                onClick = {
                    activity?.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(42.dp),
                shape = CircleShape,
                color = Color(0x99000000),
            ) { RotateIcon() }
        }
    }
}

/**
 * Shows "label+value" between minus and plus buttons. It never changes value itself: it calls
 * onChange with value ±1, and only while that stays within [min, max].
 */
@Composable
private fun Stepper(label: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            onClick = { if (value > min) onChange(value - 1) },
            modifier = Modifier.size(34.dp),
        ) { StepperMinusIcon() }
        Text(
            "$label$value",
            modifier = Modifier.width(38.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.SemiBold,
        )
        IconButton(
            onClick = { if (value < max) onChange(value + 1) },
            modifier = Modifier.size(34.dp),
        ) { StepperPlusIcon() }
    }
}

/**
 * Wrapper HTML loaded into the WebView, embedding the player URL in an iframe.
 * The script wires:
 *   - iframe load -> AndroidProgress.onReady()
 *   - message events -> AndroidProgress.onProgress(pct, position, duration, season, episode)
 */
private fun playerWrapperHtml(playerUrl: String, serverIdx: Int): String {
    // "&" is replaced first so the "&" inside "&quot;" is not escaped again, e.g. a&b" becomes
    // a&amp;b&quot; in the src attribute.
    val safeUrl = playerUrl.replace("&", "&amp;").replace("\"", "&quot;")
    // The script embeds the server index, which picks how messages are parsed. For server 0, a
    // JSON string or object is accepted and a nested data object is unwrapped. The position comes
    // from timestamp, currentTime or time, and the duration from duration or total. A missing
    // percentage is computed, so 600 s of 2400 s gives 25. Messages with neither value are
    // dropped. Server 1 only accepts messages from one fixed origin. send passes -1 for a missing
    // number and "" for a missing season or episode, and swallows exceptions from the bridge.
    return """
        <!doctype html>
        <html><head>
        <meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
        <style>html,body{margin:0;padding:0;height:100%;background:#000;overflow:hidden}
        iframe{border:0;width:100%;height:100%;display:block}</style>
        </head><body>
        <iframe id="p" src="$safeUrl"
          allow="autoplay; encrypted-media; picture-in-picture; web-share; fullscreen *"
          allowfullscreen referrerpolicy="origin"></iframe>
        <script>
        (function(){
          var IDX = $serverIdx;
          var pf = document.getElementById('p');
          if (pf) pf.addEventListener('load', function(){ try{ AndroidProgress.onReady(); }catch(e){} });
          function num(v){ if(v==null) return null; var n=Number(v); return isFinite(n)?n:null; }
          function send(pr,pos,dur,se,ep){
            try{ AndroidProgress.onProgress(
              pr==null?-1:pr, pos==null?-1:pos, dur==null?-1:dur,
              se==null?"":String(se), ep==null?"":String(ep)); }catch(e){}
          }
          window.addEventListener('message', function(ev){
            var d = ev.data;
            if (IDX === 0){
              if (typeof d === 'string'){ try{ d = JSON.parse(d); }catch(e){ return; } }
              if (!d || typeof d !== 'object') return;
              if (d.timestamp==null && d.progress==null && d.currentTime==null && d.data && typeof d.data==='object') d = d.data;
              var pos = num(d.timestamp!=null?d.timestamp:(d.currentTime!=null?d.currentTime:d.time));
              var dur = num(d.duration!=null?d.duration:d.total);
              var pr = num(d.progress);
              if (pr==null && pos!=null && dur>0) pr = pos/dur*100;
              if (pr==null && pos==null) return;
              send(pr,pos,dur, d.season, d.episode);
            } else if (IDX === 1){
              if (ev.origin !== 'https://cinesrc.st') return;
              if (!d || typeof d !== 'object') return;
              if (d.type==='cinesrc:timeupdate' && typeof d.currentTime==='number' && d.duration>0){
                send(d.currentTime/d.duration*100, d.currentTime, d.duration, null, null);
              } else if (d.type==='cinesrc:nextepisode'){
                send(null,null,null, d.season, d.episode);
              }
            }
          });
        })();
        </script>
        </body></html>
    """.trimIndent()
}

/*
 * Shows a full-screen dialog that previews a MediaItem by its kind: images through Coil, video and
 * audio through an ExoPlayer in a PlayerView, and any other kind as a fixed message. Each preview
 * keeps a route (Direct, Given or Proxy), a source URL, a bearer token and an error text, all
 * keyed to the item URL so that a new item starts over. A LaunchedEffect rebuilds the source and
 * bearer whenever the route changes. A load failure on the Direct route switches to Proxy, which
 * builds a stream address from a download token, while a failure on any other route ends in an
 * error message.
 */
package com.tormeto.shuxi.ui

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.tormeto.shuxi.ShuxiApp
import com.tormeto.shuxi.AppGraph
import com.tormeto.shuxi.data.ApiConfig
import com.tormeto.shuxi.data.ApiException
import com.tormeto.shuxi.logic.isHlsUrl
import com.tormeto.shuxi.logic.mediaHeaders
import com.tormeto.shuxi.logic.prefersDirectPreview
import com.tormeto.shuxi.model.MediaItem

@Composable
fun PlayerDialog(item: MediaItem, playToken: String = "", foreign: Boolean = false, onClose: () -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF111111)) {
            // The kind string alone picks the preview, and "video" and "audio" share the same
            // player.
            when (item.kind) {
                "image" -> ImagePreview(item, playToken, foreign)
                "video", "audio" -> VideoPreview(item, playToken, foreign)
                else -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("当前类型暂不支持在线预览，请下载后查看", color = Color.White)
                }
            }
        }
    }
}

/** 能直接预览的地址先走直链，否则按原地址加载。 */
private fun initialPreviewRoute(url: String): PreviewRoute =
    if (prefersDirectPreview(url)) PreviewRoute.Direct else PreviewRoute.Given

/**
 * Only URLs under ApiConfig.openBase get the stored open token. For any other URL the empty result
 * makes previewModel pass the bare URL and makes StreamPlayer add no Authorization header.
 */
private fun previewBearer(graph: AppGraph, url: String): String =
    if (url.startsWith(ApiConfig.openBase)) graph.store.openToken().orEmpty() else ""

private suspend fun proxyPlay(
    graph: AppGraph,
    url: String,
    playToken: String,
    foreign: Boolean,
): ProxyPlay {
    // A playToken from the caller is used as given, and only a blank one triggers a token request,
    // which may throw the ApiException that both previews catch.
    val token = playToken.ifBlank { graph.open.downloadToken(url, foreign) }
    return ProxyPlay(ApiConfig.previewStream(token, foreign), graph.store.openToken().orEmpty())
}

/**
 * Coil accepts either a plain URL string or an ImageRequest, so a request carrying a header is
 * built only when there is a token to send.
 */
private fun previewModel(context: Context, url: String, bearer: String): Any =
    if (bearer.isBlank()) url else ImageRequest.Builder(context)
        .data(url)
        .addHeader("Authorization", "Bearer $bearer")
        .build()

@Composable
private fun PreviewMessage(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White)
    }
}

@Composable
private fun ImagePreview(item: MediaItem, playToken: String, foreign: Boolean) {
    val context = LocalContext.current
    val graph = (context.applicationContext as ShuxiApp).graph
    // The zoom is applied through graphicsLayer, so it scales the drawn image without changing
    // layout. It resets to 1 when the URL changes.
    var scale by remember(item.url) { mutableFloatStateOf(1f) }
    var route by remember(item.url) { mutableStateOf(initialPreviewRoute(item.url)) }
    var source by remember(item.url) {
        // On the Direct route the source is known at once, so the image can load in the first
        // frame. On other routes it stays null, and the loading message shows until the effect
        // fills it.
        mutableStateOf(item.url.takeIf { route == PreviewRoute.Direct })
    }
    var bearer by remember(item.url) { mutableStateOf("") }
    var error by remember(item.url) { mutableStateOf("") }

    // Because route is a key, the onError handler's switch to Proxy restarts this effect and
    // cancels any run still in progress.
    LaunchedEffect(item.url, playToken, foreign, route) {
        error = ""
        when (route) {
            PreviewRoute.Direct -> {
                bearer = ""
                source = item.url
            }
            PreviewRoute.Given -> {
                bearer = previewBearer(graph, item.url)
                source = item.url
            }
            PreviewRoute.Proxy -> {
                // Clearing the source first shows the loading message while the proxy token is
                // fetched, instead of keeping the failed address on screen.
                source = null
                bearer = ""
                try {
                    val play = proxyPlay(graph, item.url, playToken, foreign)
                    bearer = play.bearer
                    source = play.url
                } catch (e: ApiException) {
                    error = e.message ?: "暂时无法预览，请先下载后查看"
                }
            }
        }
    }

    if (error.isNotBlank()) {
        PreviewMessage(error)
    } else if (source.isNullOrBlank()) {
        PreviewMessage("正在加载预览…")
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AsyncImage(
                model = previewModel(context, source!!, bearer),
                contentDescription = item.title,
                modifier = Modifier.fillMaxWidth().graphicsLayer { scaleX = scale; scaleY = scale },
                contentScale = ContentScale.Fit,
                onError = {
                    if (source == item.url && prefersDirectPreview(item.url)) {
                        if (route == PreviewRoute.Direct) route = PreviewRoute.Proxy
                    } else {
                        error = "暂时无法预览，请先下载后查看"
                    }
                },
            )
            Row(
                Modifier.align(Alignment.BottomCenter).padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each step is 0.25, kept between 1 and 4. From 1.0 zooming out stays at 1.0, and
                // from 3.9 zooming in gives 4.0 rather than 4.15.
                TextButton(onClick = { scale = (scale - 0.25f).coerceAtLeast(1f) }) { Text("缩小") }
                TextButton(onClick = { scale = 1f }) { Text("还原") }
                TextButton(onClick = { scale = (scale + 0.25f).coerceAtMost(4f) }) { Text("放大") }
            }
        }
    }
}

@Composable
private fun VideoPreview(item: MediaItem, playToken: String, foreign: Boolean) {
    val context = LocalContext.current
    val graph = (context.applicationContext as ShuxiApp).graph
    var route by remember(item.url) { mutableStateOf(initialPreviewRoute(item.url)) }
    var source by remember(item.url) {
        mutableStateOf(item.url.takeIf { route == PreviewRoute.Direct })
    }
    var bearer by remember(item.url) { mutableStateOf("") }
    var error by remember(item.url) { mutableStateOf("") }

    LaunchedEffect(item.url, playToken, foreign, route) {
        error = ""
        when (route) {
            PreviewRoute.Direct -> {
                bearer = ""
                source = item.url
            }
            PreviewRoute.Given -> {
                bearer = previewBearer(graph, item.url)
                source = item.url
            }
            PreviewRoute.Proxy -> {
                source = null
                bearer = ""
                try {
                    val play = proxyPlay(graph, item.url, playToken, foreign)
                    bearer = play.bearer
                    source = play.url
                } catch (e: ApiException) {
                    error = e.message ?: "暂时无法预览，请先下载后查看"
                }
            }
        }
    }

    // Copying the delegated state into a local lets the null check smart-cast it to String for
    // StreamPlayer.
    val playable = source
    if (error.isNotBlank()) {
        PreviewMessage(error)
    } else if (playable == null) {
        PreviewMessage("正在加载预览…")
    } else {
        StreamPlayer(
            source = playable,
            originalUrl = item.url,
            bearer = bearer,
            route = route,
            onFailed = { failedRoute ->
                if (
                    failedRoute == PreviewRoute.Direct &&
                        route == PreviewRoute.Direct
                ) {
                    // Only a Direct failure while the route is still Direct moves to Proxy. A
                    // Direct error reported after that switch matches neither branch and is
                    // ignored.
                    route = PreviewRoute.Proxy
                } else if (failedRoute != PreviewRoute.Direct) {
                    // Failures on Given or Proxy are final. isHlsUrl on the original URL chooses
                    // between the transcoding message and the generic one.
                    error = if (isHlsUrl(item.url)) "这类视频需要转码后才能播放" else "暂时无法预览，请先下载后查看"
                }
            },
        )
    }
}

/**
 * Plays one source with its own ExoPlayer, and the player is rebuilt only when the source changes.
 * Bearer and originalUrl are therefore read once, at creation, and a change to them alone does not
 * reach the running player.
 */
@Composable
private fun StreamPlayer(
    source: String,
    originalUrl: String,
    bearer: String,
    route: PreviewRoute,
    onFailed: (PreviewRoute) -> Unit,
) {
    val context = LocalContext.current
    val player = remember(source) {
        // The headers are fixed on the data source when it is built. Authorization is added only
        // for a non-blank bearer, and Referer and User-Agent only when mediaHeaders returns them.
        val openToken = bearer.takeIf { it.isNotBlank() }
        val headers = mediaHeaders(originalUrl)
        val properties = buildMap {
            openToken?.let { put("Authorization", "Bearer $it") }
            headers.referer?.let { put("Referer", it) }
        }
        // Cross-protocol redirects let an http address lead to https or the reverse, which
        // DefaultHttpDataSource refuses unless this is enabled.
        val dataSource = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(properties)
            .setAllowCrossProtocolRedirects(true)
        headers.userAgent?.let { dataSource.setUserAgent(it) }
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .build().apply {
                // The name is fully qualified because the app's own model MediaItem is imported
                // under the same simple name.
                setMediaItem(androidx.media3.common.MediaItem.fromUri(source))
                // Setting playWhenReady before prepare makes playback start as soon as enough is
                // buffered.
                playWhenReady = true
                prepare()
            }
    }
    // The listener is re-registered for each new player; the old one is released with it, so a
    // closed dialog or a switch of route leaves no player running.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // The route here is the value captured when this effect ran for this player,
                // meaning the route its source came from.
                onFailed(route)
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // The PlayerView is created once, and update assigns the current player on each recomposition,
    // so a rebuilt player is attached to the same view.
    AndroidView(
        factory = { PlayerView(it).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            useController = true
            // The buffering spinner appears only while playback is meant to run, not while paused.
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        } },
        update = { it.player = player },
        modifier = Modifier.fillMaxSize().background(Color.Black),
    )
}

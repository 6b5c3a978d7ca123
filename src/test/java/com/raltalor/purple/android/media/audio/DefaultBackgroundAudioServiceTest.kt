/*
 * Runs the audio service under Robolectric, where the main looper is paused and moves only when
 * driveMainLooper or step idles it, while the player's own threads run in real time. Each test
 * feeds the service a generated silent WAV, from a temp file or a local HTTP server. It then polls
 * the published state and playback info until the expected value appears. Tests that need playback
 * start with playing, and destroy runs after each test.
 */
package com.raltalor.purple.android.media.audio

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import com.raltalor.purple.android.R
import com.raltalor.purple.android.media.audio.BackgroundAudioService.PlaybackError
import com.raltalor.purple.android.media.audio.BackgroundAudioService.PlaybackErrorCode
import com.raltalor.purple.android.media.audio.BackgroundAudioService.PlaybackState
import com.raltalor.purple.android.media.audio.BackgroundAudioService.PlayerState
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Drives the paused main looper in steps of 10 ms, on its clock and about as long on the wall's, while
 * the player's own threads run, until [done] holds or [seconds] of wall-clock time pass.
 */
internal fun driveMainLooper(seconds: Int = 20, done: () -> Boolean): Boolean {
    // Multiplying by 1000L makes the deadline a Long; the last done() call reports whether the
    // condition held, so a timeout gives false.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < end) {
        step()
    }
    return done()
}

internal fun step() {
    // Idling runs the main-looper tasks due within the next 10 ms of its clock, and the sleep
    // gives the player's threads about the same real time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(10)
}

/** An 8 kHz 8-bit µ-law WAV of [seconds] of silence: no decoder plays it, so it runs on the clock. */
private fun ulawWav(seconds: Int): ByteArray {
    // One byte per sample at 8000 samples a second, so ulawWav(4) gives 32000 data bytes and the
    // 4000 ms duration the tests expect.
    val data = ByteArray(8000 * seconds) { 0xFF.toByte() }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(data.size)
    return header.array() + data
}

@RunWith(RobolectricTestRunner::class)
class DefaultBackgroundAudioServiceTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private val intent = DefaultBackgroundAudioService.createIntent(context)

    /**
     * JUnit builds a new instance for each test, so every test starts from a freshly created and
     * bound service.
     */
    private val controller = Robolectric.buildService(DefaultBackgroundAudioService::class.java, intent)
        .create().bind()

    private val service = controller.get()

    /**
     * Lazy, so only tests that play the local tone write the four-second file, whose path becomes
     * a file URL for loadMedia.
     */
    private val wavUrl by lazy {
        File.createTempFile("tone", ".wav").apply { deleteOnExit() }.let {
            it.writeBytes(ulawWav(4))
            "file://${it.path}"
        }
    }

    private fun playing() {
        // Waits up to the default 20 s for PLAYING, which loadMedia reaches without any call to
        // play.
        service.loadMedia("Tone", "tone.wav", wavUrl)
        assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.PLAYING })
    }

    /** Drives the main looper for [ms] of its clock and gives the position it moved by. */
    private fun positionMovesIn(ms: Int): Long {
        // ms is divided by 10 to count steps, so 100 gives ten steps of 10 ms, and the result is
        // the distance moved from this start.
        val start = service.getPlaybackInfo().positionMs
        repeat(ms / 10) { step() }
        return service.getPlaybackInfo().positionMs - start
    }

    /** Media3 registers each session by its id for the whole JVM: the service releases it here. */
    @After
    fun destroy() {
        controller.destroy()
    }

    @Test
    fun bindHandsOutTheServiceWithItsNotificationChannel() {
        val binder = service.onBind(intent) as BackgroundAudioService.ServiceBinder
        assertSame(service, binder.getService())
        assertEquals(PlaybackState.NONE, service.state.value.playbackState)
        // The channel is looked up by the id AUDIO, and its name must match the
        // audio_notification_channel string.
        val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("AUDIO")
        assertEquals(context.getString(R.string.audio_notification_channel), channel.name)
    }

    @Test
    fun loadMediaPublishesLoadingThenPlaysWithoutPlay() {
        service.loadMedia("Tone", "tone.wav", wavUrl)
        // Right after loadMedia the state already holds the item with LOADING and no error, while
        // the duration is still the unknown -1.
        assertEquals(PlayerState(wavUrl, "Tone", "tone.wav", PlaybackState.LOADING, null), service.state.value)
        assertEquals(-1L, service.getPlaybackInfo().durationMs)
        assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.PLAYING })
        // Once playing, the duration is known: 32000 bytes at 8000 a second gives 4000 ms.
        assertEquals(4000L, service.getPlaybackInfo().durationMs)
    }

    @Test
    fun pauseGivesReadyAndPlayGivesPlaying() {
        playing()
        service.pause()
        // A paused player reports READY rather than a state of its own.
        assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.READY })
        service.play()
        assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.PLAYING })
    }

    @Test
    fun stopClearsTheStateAsItReturns() {
        playing()
        // No looper step runs between stop and these checks, so the cleared state and the zero
        // position must already be set when stop returns.
        service.stop()
        assertEquals(PlayerState(), service.state.value)
        assertEquals(0L, service.getPlaybackInfo().positionMs)
    }

    @Test
    fun seekMovesThePosition() {
        playing()
        // The seek lands at 2000, and 100 ms of clock moves the position on to about 2100, within
        // 100.
        service.seekTo(2000)
        positionMovesIn(100)
        assertEquals(2100.0, service.getPlaybackInfo().positionMs.toDouble(), 100.0)
    }

    @Test
    fun speedIsClampedAndApplied() {
        playing()
        // Speed is clamped to 2, so 500 ms of clock should move the position about 1000 ms; at the
        // lower bound of 0.5, 1000 ms moves it about 500.
        service.setPlaybackSpeed(3f)
        assertEquals(2f, service.playbackSpeed)
        assertEquals(1000.0, positionMovesIn(500).toDouble(), 100.0)
        service.setPlaybackSpeed(0.25f)
        assertEquals(0.5f, service.playbackSpeed)
        assertEquals(500.0, positionMovesIn(1000).toDouble(), 100.0)
    }

    @Test
    fun observePlaybackInfoSamplesWhilePlaying() {
        playing()
        val samples = mutableListOf<BackgroundAudioService.PlaybackInfo>()
        // A collector on Dispatchers.Main runs only when the paused looper is stepped, which
        // driveMainLooper does.
        val job = CoroutineScope(Dispatchers.Main).launch { service.observePlaybackInfo().collect { samples += it } }
        driveMainLooper(5) { samples.size >= 2 }
        job.cancel()
        assertTrue(samples.size >= 2 && samples[1].positionMs > samples[0].positionMs)
    }

    @Test
    fun endOfMediaIsReadyAndPaused() {
        playing()
        // The 4-second tone ends within the wait; at its end the state becomes READY and the
        // position rests at the full 4000 ms.
        assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.READY })
        assertEquals(4000L, service.getPlaybackInfo().positionMs)
        service.seekTo(0)
        // After seeking back to 0 the player stays paused, so 500 ms of clock moves the position
        // by nothing and the state stays READY.
        assertEquals(0L, positionMovesIn(500))
        assertEquals(PlaybackState.READY, service.state.value.playbackState)
    }

    @Test
    fun httpErrorsAreReportedWithTheirMediaAndAWavPlaysWithTheAppUserAgent() {
        val agents = mutableListOf<String>()
        // Serves the tone at /tone.wav, and any other path's number as the response status.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            agents += exchange.requestHeaders.getFirst("User-Agent")
            val body = if (exchange.requestURI.path == "/tone.wav") ulawWav(1) else ByteArray(0)
            // A numeric path such as /404 becomes status 404; /tone.wav and a bare / carry no
            // number and get 200, and only /tone.wav has a body.
            exchange.sendResponseHeaders(exchange.requestURI.path.drop(1).toIntOrNull() ?: 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // Loads the URL, waits for ERROR, checks that the state still names this item and returns
        // the reported code for the caller to compare.
        fun errorCodeFor(url: String): PlaybackErrorCode? {
            service.loadMedia("Tone", "tone.wav", url)
            assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.ERROR })
            // Clearing error on the copy compares every field except the error, whose message is
            // not fixed here.
            assertEquals(PlayerState(url, "Tone", "tone.wav", PlaybackState.ERROR), service.state.value.copy(error = null))
            return service.state.value.error?.code
        }
        try {
            assertEquals(PlaybackErrorCode.NOT_FOUND, errorCodeFor("$base/404"))
            assertEquals(PlaybackErrorCode.UNKNOWN, errorCodeFor("$base/500"))
            // Binding port 0 picks a free port, and closing it at once leaves nothing listening
            // there, so the connection fails and NETWORK is expected.
            assertEquals(PlaybackErrorCode.NETWORK, errorCodeFor("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"))
            service.loadMedia("Tone", "tone.wav", "$base/tone.wav")
            assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.PLAYING })
        } finally {
            server.stop(0)
        }
        // Every request, failed or not, must have carried this one agent, built from the app
        // prefix, the app_version string and the JVM's http.agent property.
        val agent = "PKAndroid/${context.getString(R.string.app_version)} ${System.getProperty("http.agent")}"
        assertEquals(setOf(agent), agents.toSet())
    }

    @Test
    fun otherPlayerErrorsMapToTheirCodesAndAnIdlePlayerKeepsTheError() {
        fun reported(error: PlaybackException): PlaybackError? {
            // Calls the listener method directly, so the mapping from a player exception to a
            // PlaybackError is tested without loading media.
            service.onPlayerError(error)
            return service.state.value.error
        }
        assertEquals(
            PlaybackError(PlaybackErrorCode.UNKNOWN, "decoder"),
            reported(ExoPlaybackException.createForRenderer(IllegalStateException("decoder"), "Audio", 0, null, C.FORMAT_HANDLED, false, PlaybackException.ERROR_CODE_DECODING_FAILED))
        )
        assertEquals(
            PlaybackError(PlaybackErrorCode.UNKNOWN, "bug"),
            reported(ExoPlaybackException.createForUnexpected(RuntimeException("bug"), PlaybackException.ERROR_CODE_UNSPECIFIED))
        )
        // A remote error maps to NETWORK, while renderer, unexpected and timeout errors map to
        // UNKNOWN; the timeout's message names its code, not the exception's own text.
        assertEquals(PlaybackError(PlaybackErrorCode.NETWORK, "Remote error: gone"), reported(ExoPlaybackException.createForRemote("gone")))
        assertEquals(
            PlaybackError(PlaybackErrorCode.UNKNOWN, "Unknown error: ERROR_CODE_TIMEOUT (1003)"),
            reported(PlaybackException("late", null, PlaybackException.ERROR_CODE_TIMEOUT))
        )
        // An IDLE state that arrives after an error must not replace ERROR.
        service.onPlaybackStateChanged(Player.STATE_IDLE)
        assertEquals(PlaybackState.ERROR, service.state.value.playbackState)
    }

    @Test
    fun notificationHoldsTheForegroundWhilePlayingAndDismissingItStops() {
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val foreground = shadowOf(service)
        playing()
        // Waits for exactly one posted notification, which must have id 10, offer Pause and Stop,
        // and hold the foreground.
        assertTrue(driveMainLooper { notifications.size() == 1 })
        assertEquals(listOf("Pause", "Stop"), notifications.getNotification(10).actions.map { it.title.toString() })
        assertEquals(10, foreground.lastForegroundNotificationId)
        assertFalse(foreground.isForegroundStopped)
        service.pause()
        // Pausing gives up the foreground but keeps the notification shown, and playing again
        // takes the foreground back.
        assertTrue(driveMainLooper { foreground.isForegroundStopped })
        assertNotNull(notifications.getNotification(10))
        service.play()
        assertTrue(driveMainLooper { !foreground.isForegroundStopped })
        // Sending the delete intent acts as a dismissal, which must remove the notification and
        // reset the state as stop does.
        notifications.getNotification(10).deleteIntent.send()
        assertTrue(driveMainLooper { notifications.size() == 0 })
        assertEquals(PlayerState(), service.state.value)
    }

    @Test
    fun removingTheTaskStopsTheServiceAndDestroyReleasesPlayerAndSession() {
        playing()
        // onTaskRemoved with an empty Intent must make the service stop itself.
        service.onTaskRemoved(Intent())
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        // Release of the player is checked by waiting up to 5 s for its playback thread to vanish
        // from the JVM.
        assertTrue(driveMainLooper(5) { Thread.getAllStackTraces().keys.none { it.name == "ExoPlayer:Playback" } })
        // A released session frees its id for the next one.
        Robolectric.buildService(DefaultBackgroundAudioService::class.java, intent).create().destroy()
    }
}

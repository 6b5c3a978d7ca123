package com.raltalor.purple.android.media.audio

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.raltalor.purple.android.R
import com.raltalor.purple.android.media.audio.BackgroundAudioService.PlaybackState
import com.raltalor.purple.android.media.audio.BackgroundAudioService.PlayerState
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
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
internal fun driveMainLooper(seconds: Int = 10, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < end) {
        step()
    }
    return done()
}

internal fun step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(10)
}

/** An 8 kHz 8-bit µ-law WAV of [seconds] of silence: no decoder plays it, so it runs on the clock. */
internal fun ulawWav(seconds: Int): ByteArray {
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

    private val controller = Robolectric.buildService(DefaultBackgroundAudioService::class.java, intent)
        .create().bind()

    private val service = controller.get()

    private val wavUrl = File.createTempFile("tone", ".wav").apply { deleteOnExit() }.let {
        it.writeBytes(ulawWav(4))
        "file://${it.path}"
    }

    private fun playing() {
        service.loadMedia("Tone", "tone.wav", wavUrl)
        assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.PLAYING })
    }

    /** Drives the main looper for [ms] of its clock and gives the position it moved by. */
    private fun positionMovesIn(ms: Int): Long {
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
        val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("AUDIO")
        assertEquals(context.getString(R.string.audio_notification_channel), channel.name)
    }

    @Test
    fun loadMediaPublishesLoadingThenPlaysWithoutPlay() {
        service.loadMedia("Tone", "tone.wav", wavUrl)
        assertEquals(PlayerState(wavUrl, "Tone", "tone.wav", PlaybackState.LOADING, null), service.state.value)
        assertEquals(-1L, service.getPlaybackInfo().durationMs)
        assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.PLAYING })
        assertEquals(4000L, service.getPlaybackInfo().durationMs)
    }

    @Test
    fun pauseGivesReadyAndPlayGivesPlaying() {
        playing()
        service.pause()
        assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.READY })
        service.play()
        assertTrue(driveMainLooper { service.state.value.playbackState == PlaybackState.PLAYING })
    }

    @Test
    fun stopClearsTheStateAsItReturns() {
        playing()
        service.stop()
        assertEquals(PlayerState(), service.state.value)
        assertEquals(0L, service.getPlaybackInfo().positionMs)
    }

    @Test
    fun seekMovesThePosition() {
        playing()
        service.seekTo(2000)
        positionMovesIn(100)
        assertEquals(2100.0, service.getPlaybackInfo().positionMs.toDouble(), 100.0)
    }

    @Test
    fun speedIsClampedAndApplied() {
        playing()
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
        val job = CoroutineScope(Dispatchers.Main).launch { service.observePlaybackInfo().collect { samples += it } }
        driveMainLooper(5) { samples.size >= 2 }
        job.cancel()
        assertTrue(samples.size >= 2 && samples[1].positionMs > samples[0].positionMs)
    }

    @Test
    fun endOfMediaIsReadyAndPaused() {
        playing()
        assertTrue(driveMainLooper { service.getPlaybackInfo().run { positionMs == durationMs } })
        assertEquals(PlaybackState.READY, service.state.value.playbackState)
        service.seekTo(0)
        assertEquals(0L, positionMovesIn(500))
        assertEquals(PlaybackState.READY, service.state.value.playbackState)
    }
}

/*
 * Plays one URL end to end under Robolectric for trying the service by hand. Collectors on the
 * main dispatcher print every state and playback-info emission while the looper is driven.
 */
package com.raltalor.purple.android.media.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: binds the service as an app does, plays the URL given as -Durl and prints each state
 * change and the playback info until the media ends or ten seconds pass, then stops it.
 *
 *     mvn -q test -Dtest=PlayExample -Durl=file:///path/to/track.wav
 */
@RunWith(RobolectricTestRunner::class)
class PlayExample {

    @Test
    fun play() {
        val url = System.getProperty("url")
        val intent = DefaultBackgroundAudioService.createIntent(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildService(DefaultBackgroundAudioService::class.java, intent).create().bind()
        // Reaches the service through its binder, as a bound client would.
        val service = (controller.get().onBind(intent) as BackgroundAudioService.ServiceBinder).getService()
        val app = CoroutineScope(Dispatchers.Main)
        app.launch { service.state.collect { println(it) } }
        app.launch { service.observePlaybackInfo().collect { println(it) } }
        service.loadMedia(url.substringAfterLast('/'), url, url)
        driveMainLooper(10) {
            // A positive duration excludes the unknown -1, and a position equal to it together
            // with READY marks the end of the media.
            service.getPlaybackInfo().run { durationMs > 0 && positionMs == durationMs } &&
                service.state.value.playbackState == BackgroundAudioService.PlaybackState.READY
        }
        service.stop()
        // One more step lets the collectors print the state that stop published, before cancel
        // ends them and destroy releases the service.
        step()
        app.cancel()
        controller.destroy()
    }
}

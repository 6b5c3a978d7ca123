package com.raltalor.purple.android.media.audio

import android.app.NotificationManager
import android.content.Context
import com.raltalor.purple.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DefaultBackgroundAudioServiceTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun bindHandsOutTheServiceWithItsNotificationChannel() {
        val intent = DefaultBackgroundAudioService.createIntent(context)
        val service = Robolectric.buildService(DefaultBackgroundAudioService::class.java, intent)
            .create().bind().get()
        val binder = service.onBind(intent) as BackgroundAudioService.ServiceBinder
        assertSame(service, binder.getService())
        assertEquals(BackgroundAudioService.PlaybackState.NONE, service.state.value.playbackState)
        val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("AUDIO")
        assertEquals(context.getString(R.string.audio_notification_channel), channel.name)
    }
}

/*
 * Holds the two string resource ids the audio service reads, as plain Ints.
 */
package res

import com.raltalor.purple.android.R

/**
 * The app's resource ids used by the audio service.
 */
public object AppResources {

    public val appVersion: Int = R.string.app_version

    public val audioNotificationChannel: Int = R.string.audio_notification_channel
}

/*
 * A client calls loadMedia, which the tests show starts playback with no separate play, and then
 * steers the item with play, pause, seekTo and setPlaybackSpeed. state publishes the item, its
 * PlaybackState and any error, while position comes from getPlaybackInfo or observePlaybackInfo.
 */
package com.raltalor.purple.android.media.audio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A service that plays one audio item at a time in the background and reports its state.
 */
public interface BackgroundAudioService {

    public val state: StateFlow<PlayerState>

    /**
     * The tests expect this to read back the applied value, so a request of 3 gives 2 and a
     * request of 0.25 gives 0.5.
     */
    public val playbackSpeed: Float

    public fun play()

    public fun pause()

    public fun stop()

    public fun seekTo(time: Long)

    public fun setPlaybackSpeed(value: Float)

    public fun loadMedia(displayName: String, displayUrl: String, url: String)

    public fun observePlaybackInfo(): Flow<PlaybackInfo>

    /**
     * Returns a single snapshot, whereas observePlaybackInfo keeps emitting samples while playback
     * runs.
     */
    public fun getPlaybackInfo(): PlaybackInfo

    public data class PlayerState(
        val url: String? = null,
        val displayName: String? = null,
        val displayUrl: String? = null,
        val playbackState: PlaybackState = PlaybackState.NONE,
        val error: PlaybackError? = null
    )

    public enum class PlaybackState {
        NONE,
        LOADING,
        READY,
        PLAYING,
        ERROR
    }

    /**
     * A [durationMs] of -1 means the duration is unknown.
     */
    public data class PlaybackInfo(
        val positionMs: Long,
        val durationMs: Long = -1,
        val bufferedPositionMs: Long
    )

    public data class PlaybackError(
        val code: PlaybackErrorCode,
        val message: String
    )

    public enum class PlaybackErrorCode {
        UNKNOWN,
        NOT_FOUND,
        NETWORK
    }

    /**
     * The binder handed to clients that bind the service.
     */
    public interface ServiceBinder {
        public fun getService(): BackgroundAudioService
    }
}

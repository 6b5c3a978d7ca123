/*
 * Plays one remote audio stream at a time in an Android bound service built on ExoPlayer, and
 * publishes what the player is doing as a StateFlow for clients that bind through LocalBinder.
 * onCreate builds the player first, then the media session and notification manager that both wrap
 * it. loadMedia marks the state LOADING, prepares a progressive source fetched over OkHttp and
 * starts playback. From then on the Player.Listener callbacks rewrite the shared state on every
 * state change, play/pause toggle or error, and the notification callbacks move the service into
 * and out of the foreground.
 */
package com.raltalor.purple.android.media.audio

import res.AppResources

import logging.Logging

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C.AUDIO_CONTENT_TYPE_MUSIC
import androidx.media3.common.C.TIME_UNSET
import androidx.media3.common.C.USAGE_MEDIA
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.NotificationUtil.IMPORTANCE_LOW
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.session.MediaSession
import androidx.media3.ui.DefaultMediaDescriptionAdapter
import androidx.media3.ui.PlayerNotificationManager

import java.io.IOException
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.TickerMode
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

import okhttp3.OkHttpClient

/**
 * A default implementation of [BackgroundAudioService] using ExoPlayer.
 */
public class DefaultBackgroundAudioService : Service(), BackgroundAudioService,
    Player.Listener,
    PlayerNotificationManager.NotificationListener {

    /**
     * Assigned in initExoPlayer during onCreate, so any call on the service before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var exoPlayer: ExoPlayer

    private lateinit var mediaSession: MediaSession

    /**
     * Built in initNotificationManager; onDestroy detaches it from the player before the player is
     * released.
     */
    private var playerNotificationManager: PlayerNotificationManager? = null

    private lateinit var mediaDescriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter

    private val binder = LocalBinder()

    /**
     * The single published state; every write copies the current value, so fields a branch does
     * not name keep their previous values.
     */
    private val mutableState = MutableStateFlow(BackgroundAudioService.PlayerState())

    override val state: StateFlow<BackgroundAudioService.PlayerState> = mutableState.asStateFlow()

    /**
     * Reports the last clamped speed stored by setPlaybackSpeed, starting at 1, rather than
     * reading it back from the player.
     */
    override val playbackSpeed: Float
        get() = _playbackSpeed

    private var _playbackSpeed = 1F

    /**
     * Order matters: createMediaSession and initNotificationManager both read exoPlayer, so it
     * must exist first.
     */
    override fun onCreate() {
        super.onCreate()
        initExoPlayer()
        createMediaSession()
        initNotificationManager()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Detaching the notification manager first stops it from reacting to a player that is about to
     * be released.
     */
    override fun onDestroy() {
        playerNotificationManager?.setPlayer(null)
        exoPlayer.stop()
        exoPlayer.release()
        mediaSession.release()
    }

    /**
     * When the user removes the app's task, the service stops itself, and onDestroy then releases
     * the player and session.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }

    override fun play() {
        exoPlayer.playWhenReady = true
    }

    override fun pause() {
        exoPlayer.playWhenReady = false
    }

    /**
     * Clears playWhenReady so a later prepare does not start on its own; the explicit state reset
     * also drops any stored error, which the IDLE branch of onPlaybackStateChanged would keep.
     */
    override fun stop() {
        pause()
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        mutableState.value = mutableState.value.copy(
            url = null,
            displayName = null,
            displayUrl = null,
            playbackState = BackgroundAudioService.PlaybackState.NONE,
            error = null
        )
    }

    override fun seekTo(time: Long) {
        exoPlayer.seekTo(time)
    }

    override fun setPlaybackSpeed(value: Float) {
        // Speeds outside 0.5–2.0 are pulled to the nearest bound, e.g. 3.0 becomes 2.0 and 0.25
        // becomes 0.5.
        val clampedPlaybackSpeed = value.coerceIn(0.5F, 2.0F)
        exoPlayer.playbackParameters = PlaybackParameters(clampedPlaybackSpeed)
        _playbackSpeed = clampedPlaybackSpeed
    }

    override fun loadMedia(displayName: String, displayUrl: String, url: String) {
        // Published before the player is touched so observers see LOADING and a cleared error at
        // once, with the new url and names.
        mutableState.value = mutableState.value.copy(
            url = url,
            displayName = displayName,
            displayUrl = displayUrl,
            playbackState = BackgroundAudioService.PlaybackState.LOADING,
            error = null
        )
        // A fresh bandwidth meter and OkHttpClient are created on each load.
        val bandwidthMeter = DefaultBandwidthMeter.Builder(applicationContext).build()
        val agentProperty = System.getProperty("http.agent")
        val appVersion = application.getString(AppResources.appVersion)
        val userAgent = "PKAndroid/$appVersion $agentProperty"
        val httpDataSourceFactory = OkHttpDataSource.Factory(OkHttpClient())
            .setUserAgent(userAgent)
        // DefaultDataSource sends http(s) URIs to the OkHttp factory and serves other URI schemes
        // itself.
        val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)
        dataSourceFactory.setTransferListener(bandwidthMeter)
        // The title set here is what DefaultMediaDescriptionAdapter shows as the notification
        // title.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setMediaMetadata(MediaMetadata.Builder().setTitle(displayName).build())
            .build()
        // A progressive source reads the URL as a single media file, with no adaptive manifest.
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        exoPlayer.setMediaSource(mediaSource)
        exoPlayer.prepare()
        // Playback begins as soon as enough has buffered; the resulting state changes reach
        // onPlaybackStateChanged.
        exoPlayer.playWhenReady = true
    }

    override fun observePlaybackInfo(): Flow<BackgroundAudioService.PlaybackInfo> {
        // Ticks every 500 ms; the map runs on Main because flowOn moves everything upstream of it
        // there, which keeps player reads on the thread the player was built on.
        // distinctUntilChanged drops unchanged ticks, so a paused player emits once and then stays
        // quiet. consumeAsFlow lets the flow be collected only once, and cancelling the collector
        // cancels the ticker.
        return ticker(
            delayMillis = 500,
            context = Dispatchers.Default,
            mode = TickerMode.FIXED_PERIOD
        )
            .consumeAsFlow()
            .map {
                getPlaybackInfo()
            }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Main)
    }

    override fun getPlaybackInfo(): BackgroundAudioService.PlaybackInfo {
        // Position is only meaningful once media is buffering, ready or ended; in any other state
        // position is reported as 0.
        return when (exoPlayer.playbackState) {
            Player.STATE_BUFFERING, Player.STATE_READY, Player.STATE_ENDED -> {
                BackgroundAudioService.PlaybackInfo(
                    positionMs = exoPlayer.currentPosition.positionWithDuration(exoPlayer.duration),
                    durationMs = exoPlayer.duration.unsetToNegativeOne(),
                    bufferedPositionMs = exoPlayer.bufferedPosition
                )
            }

            else -> {
                BackgroundAudioService.PlaybackInfo(
                    positionMs = 0,
                    bufferedPositionMs = exoPlayer.bufferedPosition
                )
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Maps the player state onto the published state; it also runs from
        // onPlayWhenReadyChanged, so it must give the same answer when called repeatedly with the
        // same state.
        logger.debug { "onPlaybackStateChanged{playbackState=$playbackState}" }
        val playbackInfo = when (playbackState) {
            Player.STATE_IDLE -> {
                // IDLE with no stored error means nothing is loaded, so media fields are reset;
                // with a stored error it keeps the error and shows ERROR.
                if (mutableState.value.error == null) {
                    mutableState.value.copy(
                        url = null,
                        displayName = null,
                        displayUrl = null,
                        playbackState = BackgroundAudioService.PlaybackState.NONE,
                        error = null
                    )
                } else {
                    mutableState.value.copy(playbackState = BackgroundAudioService.PlaybackState.ERROR)
                }
            }

            Player.STATE_BUFFERING -> {
                mutableState.value.copy(playbackState = BackgroundAudioService.PlaybackState.LOADING)
            }

            Player.STATE_READY -> {
                // READY splits on isPlaying, so a paused but loaded stream is READY and a running
                // one PLAYING.
                if (exoPlayer.isPlaying) {
                    mutableState.value.copy(playbackState = BackgroundAudioService.PlaybackState.PLAYING)
                } else {
                    mutableState.value.copy(playbackState = BackgroundAudioService.PlaybackState.READY)
                }
            }

            Player.STATE_ENDED -> {
                // A finished stream stays loaded as READY rather than being cleared, so it can be
                // sought and played again.
                mutableState.value.copy(playbackState = BackgroundAudioService.PlaybackState.READY)
            }

            else -> {
                // Any state code not matched above is treated like an empty player.
                mutableState.value.copy(
                    url = null,
                    displayName = null,
                    displayUrl = null,
                    playbackState = BackgroundAudioService.PlaybackState.NONE,
                    error = null
                )
            }
        }
        // Clearing playWhenReady at the end means a later seek does not restart playback by itself
        // until play is called.
        if (playbackState == Player.STATE_ENDED) {
            exoPlayer.playWhenReady = false
        }
        mutableState.value = playbackInfo
    }

    /**
     * The state enum depends on playWhenReady through isPlaying, so play/pause toggles re-run the
     * same mapping.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        onPlaybackStateChanged(exoPlayer.playbackState)
    }

    override fun onPlayerError(error: PlaybackException) {
        logger.error { "onPlayerError -> $error" }
        // Turns the library exception into an error code and message; the code is NETWORK only for
        // remote errors and I/O failures behind HTTP requests, NOT_FOUND only for HTTP 404, and
        // UNKNOWN otherwise.
        val playbackError = when (error) {
            is ExoPlaybackException -> {
                when (error.type) {
                    ExoPlaybackException.TYPE_RENDERER -> {
                        BackgroundAudioService.PlaybackError(
                            code = BackgroundAudioService.PlaybackErrorCode.UNKNOWN,
                            message = error.rendererException.message.orEmpty()
                        )
                    }

                    ExoPlaybackException.TYPE_SOURCE -> {
                        // InvalidResponseCodeException extends HttpDataSourceException, so it must
                        // be tested first or a 404 would land in the general HTTP branch. A 404
                        // gives NOT_FOUND, while a 500 gives UNKNOWN.
                        val code = when (val cause = error.sourceException) {
                            is InvalidResponseCodeException -> {
                                if (cause.responseCode == 404) {
                                    BackgroundAudioService.PlaybackErrorCode.NOT_FOUND
                                } else {
                                    BackgroundAudioService.PlaybackErrorCode.UNKNOWN
                                }
                            }

                            is HttpDataSourceException -> {
                                when (cause.cause) {
                                    is UnknownHostException -> {
                                        BackgroundAudioService.PlaybackErrorCode.NETWORK
                                    }

                                    is IOException -> {
                                        BackgroundAudioService.PlaybackErrorCode.NETWORK
                                    }

                                    else -> {
                                        BackgroundAudioService.PlaybackErrorCode.UNKNOWN
                                    }
                                }
                            }

                            else -> {
                                BackgroundAudioService.PlaybackErrorCode.UNKNOWN
                            }
                        }

                        BackgroundAudioService.PlaybackError(
                            code = code,
                            message = error.sourceException.message.orEmpty()
                        )
                    }

                    ExoPlaybackException.TYPE_UNEXPECTED -> {
                        BackgroundAudioService.PlaybackError(
                            code = BackgroundAudioService.PlaybackErrorCode.UNKNOWN,
                            message = error.unexpectedException.message.orEmpty()
                        )
                    }

                    ExoPlaybackException.TYPE_REMOTE -> {
                        BackgroundAudioService.PlaybackError(
                            code = BackgroundAudioService.PlaybackErrorCode.NETWORK,
                            message = error.message.orEmpty()
                        )
                    }

                    else -> {
                        BackgroundAudioService.PlaybackError(
                            code = BackgroundAudioService.PlaybackErrorCode.UNKNOWN,
                            message = "Unknown type ${error.type}"
                        )
                    }
                }
            }

            else -> {
                // Errors that are not ExoPlaybackException carry only the library's error code
                // name and number in the message.
                BackgroundAudioService.PlaybackError(
                    code = BackgroundAudioService.PlaybackErrorCode.UNKNOWN,
                    message = "Unknown error: ${error.errorCodeName} (${error.errorCode})"
                )
            }
        }
        // The stored error persists until loadMedia or stop clears it, so the IDLE state the
        // player then reports keeps showing ERROR.
        mutableState.value = mutableState.value.copy(
            playbackState = BackgroundAudioService.PlaybackState.ERROR,
            error = playbackError
        )
    }

    override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
        logger.debug { "onNotificationPosted: notification=$notification ongoing=$ongoing" }
        // An ongoing notification, posted while playing, promotes the service to the foreground;
        // from Android Q the media-playback type is passed as that platform version accepts it.
        if (ongoing) {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> startForeground(notificationId, notification, FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                else -> startForeground(notificationId, notification)
            }
        } else {
            // DETACH leaves the notification visible but lets the service leave the foreground, so
            // a paused service can be stopped or the notification dismissed.
            stopForeground(STOP_FOREGROUND_DETACH)
        }
    }

    override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
        logger.debug { "onNotificationCancelled: dismissedByUser=$dismissedByUser" }
        // Dismissing the notification, or its stop action, ends playback and clears state before
        // the notification is removed.
        stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun Long.unsetToNegativeOne() = when (this) {
        // Callers get -1 instead of the library's unset-time sentinel when duration is not known
        // yet.
        TIME_UNSET -> -1L
        else -> this
    }

    private fun Long.positionWithDuration(duration: Long): Long {
        return if (duration == TIME_UNSET) {
            this
        } else {
            this.coerceAtMost(duration)
        }
    }

    /**
     * Create the [MediaSession] instance.
     */
    private fun createMediaSession() {
        // The session wraps the same player, so system media controls act on what this service
        // plays.
        mediaSession = MediaSession.Builder(this, exoPlayer).build()
    }

    /**
     * Initializes the ExoPlayer and adds the service as a player listener.
     */
    private fun initExoPlayer() {
        exoPlayer = ExoPlayer.Builder(this).build()
        // Registers this service for the state, play/pause and error callbacks that keep
        // mutableState current.
        exoPlayer.addListener(this)
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(USAGE_MEDIA)
            .build()
        // Passing true lets the player manage audio focus, pausing or lowering volume when another
        // app takes focus.
        exoPlayer.setAudioAttributes(audioAttributes, true)
    }

    /**
     * Initializes the player notification manager.
     */
    private fun initNotificationManager() {
        // Tapping the notification opens the app's launch activity; FLAG_IMMUTABLE is required for
        // pending intents on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            packageManager?.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        mediaDescriptionAdapter = DefaultMediaDescriptionAdapter(pendingIntent)
        // Low channel importance keeps the playback notification silent.
        playerNotificationManager = PlayerNotificationManager.Builder(this, 10, "AUDIO")
            .setNotificationListener(this)
            .setChannelNameResourceId(AppResources.audioNotificationChannel)
            .setChannelDescriptionResourceId(AppResources.audioNotificationChannel)
            .setChannelImportance(IMPORTANCE_LOW)
            .setMediaDescriptionAdapter(mediaDescriptionAdapter)
            .build()
            .apply {
                // Only play/pause and stop buttons are shown, since a single stream has no next,
                // previous, rewind or fast-forward.
                setUseNextAction(false)
                setUseNextActionInCompactView(false)
                setUsePreviousAction(false)
                setUsePreviousActionInCompactView(false)
                setUseRewindAction(false)
                setUseRewindActionInCompactView(false)
                setUseFastForwardAction(false)
                setUseFastForwardActionInCompactView(false)
                setUsePlayPauseActions(true)
                setUseStopAction(true)
            }
        // Attaching the player starts notification updates, which drive onNotificationPosted and
        // the foreground state.
        playerNotificationManager?.setPlayer(exoPlayer)
    }

    /**
     * A [Binder] variant to be returned when the service is bound in [onBind].
     */
    inner class LocalBinder : Binder(), BackgroundAudioService.ServiceBinder {

        /**
         * Returns the instance of the service.
         *
         * @return [BackgroundAudioService] instance
         */
        override fun getService(): DefaultBackgroundAudioService = this@DefaultBackgroundAudioService
    }

    /**
     * Inheriting Logging here provides the logger that the service's callbacks use.
     */
    public companion object : Logging() {

        /**
         * Creates an intent for launching the [DefaultBackgroundAudioService].
         */
        public fun createIntent(context: Context): Intent {
            // An explicit intent naming this class, usable to bind or start the service.
            return Intent(context, DefaultBackgroundAudioService::class.java)
        }
    }
}

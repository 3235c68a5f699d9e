/*
 * Plays a looping alarm-usage sound. start prepares the default alarm sound, or the ringtone if
 * that fails, then raises the alarm stream to its maximum and remembers the old level. stop
 * releases the player, restores the level and calls onStopped. Every public method is synchronized
 * on the instance, so these steps never interleave, and ownVolume lets whoever receives volume
 * broadcasts tell start's change from the user's.
 */
package com.sybetro.sigflare.service

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.util.Log

/** Loops the default alarm (or ringtone) at full alarm volume until [stop]. */
class RemoteSoundPlayer(private val context: Context, private val onStopped: () -> Unit) {
    private val audio = context.getSystemService(AudioManager::class.java)!!
    private var player: MediaPlayer? = null
    /**
     * Stays -1 until start has read the level; stop restores it only when it is non-negative.
     */
    private var savedVolume = -1
    // The alarm volume this player set and whose VOLUME_CHANGED broadcast has not yet come back.
    private var ownVolume = -1

    @Synchronized
    fun start(): Boolean {
        // A second start while playing does nothing and still reports success.
        if (player != null) return true
        val prepared = listOf(RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE)
            .firstNotNullOfOrNull { prepare(it) } ?: return false
        savedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // If the volume is already at maximum, nothing is set, so no broadcast is expected and
        // ownVolume stays -1.
        if (savedVolume != max) {
            ownVolume = max
            audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0)
        }
        prepared.start()
        player = prepared
        return true
    }

    private fun prepare(type: Int): MediaPlayer? {
        val candidate = MediaPlayer()
        return try {
            candidate.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            candidate.setDataSource(context, RingtoneManager.getDefaultUri(type))
            candidate.isLooping = true
            // prepare is synchronous, so a missing or unplayable default sound fails here and the
            // next type is tried.
            candidate.prepare()
            candidate
        } catch (e: Exception) {
            Log.w("SignalFlare", "Default sound $type could not play", e)
            candidate.release()
            null
        }
    }

    @Synchronized
    fun stop() {
        // Clearing player first makes a repeated stop return at once, so onStopped runs once per
        // playback, while the lock is still held.
        val current = player ?: return
        player = null
        runCatching { current.stop() }
        current.release()
        if (savedVolume >= 0) audio.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0)
        ownVolume = -1
        onStopped()
    }

    @Synchronized
    fun isPlaying(): Boolean = player != null

    /** True once for the broadcast of the volume change [start] made itself. */
    @Synchronized
    fun consumeOwnVolumeChange(intent: Intent): Boolean {
        // Example: start raised the alarm stream from 4 to 7. A broadcast for the alarm stream
        // with value 7 returns true once and clears ownVolume, so a later change to 7 counts as
        // the user's.
        val own = ownVolume >= 0 &&
            intent.getIntExtra(EXTRA_STREAM, -1) == AudioManager.STREAM_ALARM &&
            intent.getIntExtra(EXTRA_VALUE, -1) == ownVolume
        if (own) ownVolume = -1
        return own
    }

    private companion object {
        const val EXTRA_STREAM = "android.media.EXTRA_VOLUME_STREAM_TYPE"
        const val EXTRA_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE"
    }
}

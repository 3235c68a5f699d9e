/*
 * Posts and clears the app's system notifications through NotificationManager. ensureChannels
 * creates the four channels that every builder call names; on API 26 and later a notification
 * posted to a channel that does not exist is not shown, so it must run first. Each kind of notice
 * uses its own fixed id, so a new flare result replaces the previous one, and the remote-ring and
 * location-off notices can be cancelled by that id.
 */
package com.sybetro.sigflare

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.sybetro.sigflare.dispatch.DispatchResult
import com.sybetro.sigflare.dispatch.FlarePayload
import com.sybetro.sigflare.service.FlareService

object Notifier {
    private const val ALERTS = "alerts"
    private const val MONITOR = "monitor"
    private const val FIND_PHONE = "find_phone"
    private const val SETUP = "setup_warnings"

    // 1001 is FlareService's foreground notification.
    private const val RESULT_ID = 1002
    private const val REMOTE_RING_ID = 1003
    private const val LOCATION_OFF_ID = 1004

    /**
     * Creating a channel that already exists leaves the user's importance setting alone, so this
     * can be called repeatedly.
     */
    fun ensureChannels(ctx: Context) {
        manager(ctx).createNotificationChannels(
            listOf(
                NotificationChannel(ALERTS, ctx.getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(MONITOR, ctx.getString(R.string.channel_monitor), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(FIND_PHONE, ctx.getString(R.string.channel_find_phone), NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(SETUP, ctx.getString(R.string.channel_setup_warnings), NotificationManager.IMPORTANCE_DEFAULT),
            )
        )
    }

    /** One line per channel; a "quota" result means the flare was blocked. */
    fun postResult(ctx: Context, payload: FlarePayload, results: List<DispatchResult>) {
        // A quota result anywhere in the list gives the blocked title, even for a test flare.
        val title = when {
            results.any { it.channel == "quota" } -> ctx.getString(R.string.flare_blocked_title)
            payload.isTest -> ctx.getString(R.string.test_flare_sent_title, payload.batteryPct)
            else -> ctx.getString(R.string.flare_sent_title, payload.batteryPct)
        }
        // For example, a successful SMS result gives a line reading "sms: ✓" followed by its
        // detail. An empty list shows no_channels instead.
        val text = results.joinToString("\n") { "${it.channel}: ${if (it.success) "✓" else "✗"} ${it.detail}" }
            .ifEmpty { ctx.getString(R.string.no_channels) }
        val notification = builder(ctx, ALERTS, title, text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(openApp(ctx))
            .setAutoCancel(true)
            .build()
        manager(ctx).notify(RESULT_ID, notification)
    }

    fun buildMonitorNotification(ctx: Context, levels: String): Notification =
        builder(ctx, MONITOR, ctx.getString(R.string.monitor_title), ctx.getString(R.string.monitor_text, levels))
            .setOngoing(true)
            .setContentIntent(openApp(ctx))
            .build()

    /** Tapping the notification stops the sound through FlareService. */
    fun postRemoteRing(ctx: Context) {
        // Tapping the notification sends the stop action straight to FlareService as a foreground
        // service start. FLAG_IMMUTABLE keeps the intent fixed.
        val stop = PendingIntent.getForegroundService(
            ctx, 0,
            Intent(ctx, FlareService::class.java).setAction(FlareService.ACTION_STOP_REMOTE_SOUND),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The notice is ongoing with the alarm category, so it cannot be swiped away; only a tap
        // or clearRemoteRing removes it.
        val notification = builder(ctx, FIND_PHONE, ctx.getString(R.string.remote_ring_title), ctx.getString(R.string.remote_ring_text))
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(stop)
            .build()
        manager(ctx).notify(REMOTE_RING_ID, notification)
    }

    fun clearRemoteRing(ctx: Context) = manager(ctx).cancel(REMOTE_RING_ID)

    fun updateLocationWarning(ctx: Context, enabled: Boolean) {
        // When location is on, any earlier warning is cancelled and nothing is posted.
        if (enabled) return manager(ctx).cancel(LOCATION_OFF_ID)
        val settings = PendingIntent.getActivity(
            ctx, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = builder(ctx, SETUP, ctx.getString(R.string.location_off_title), ctx.getString(R.string.location_off_text))
            .setContentIntent(settings)
            .build()
        manager(ctx).notify(LOCATION_OFF_ID, notification)
    }

    private fun builder(ctx: Context, channel: String, title: String, text: String) =
        Notification.Builder(ctx, channel).setSmallIcon(R.drawable.ic_flare).setContentTitle(title).setContentText(text)

    /**
     * This is null when the package has no launch intent, so the notice then opens nothing when
     * tapped.
     */
    private fun openApp(ctx: Context): PendingIntent? =
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.let { PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE) }

    private fun manager(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)!!
}

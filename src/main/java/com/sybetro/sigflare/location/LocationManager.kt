package com.sybetro.sigflare.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

/**
 * Acquires a location fix. Tries a fresh high-accuracy fix within a timeout
 * (12 seconds by default); if that fails or times out, falls back to the last
 * known location; if even that is null, the caller dispatches without
 * coordinates. A request that demands a fresh fix skips the last-known
 * fallback and yields null instead.
 */
class LocationManager(private val context: Context) {

    private val fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /** True if at least one location permission has been granted. */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun hasFinePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns a [Location] or null. **Requires** a granted permission; when
     * called without one it returns null immediately (caller should dispatch
     * without coordinates).
     *
     * @param timeoutMs how long to wait for a fresh fix before falling back.
     * @param freshHighAccuracyOnly require fine permission and an uncached fix,
     *   with no fallback to the last known location.
     */
    suspend fun getCurrentLocation(
        timeoutMs: Long = FIX_TIMEOUT_MS,
        freshHighAccuracyOnly: Boolean = false,
    ): Location? {
        if (!hasPermission()) {
            Log.w(TAG, "Location permission not granted; dispatching without coordinates")
            return null
        }

        // Coarse alone passes the check above, but fresh-only mode needs fine permission for a
        // high-accuracy fix.
        if (freshHighAccuracyOnly && !hasFinePermission()) {
            Log.w(TAG, "Fine location permission is required for a fresh find-phone fix")
            return null
        }

        val cancellationToken = CancellationTokenSource()
        return try {
            withTimeout(timeoutMs) {
                // The request's duration matches the coroutine timeout, so both give up together;
                // outside fresh-only mode, a cached fix up to 10 seconds old is accepted.
                val request = CurrentLocationRequest.Builder()
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setDurationMillis(timeoutMs)
                    // A fresh-only request accepts no cached fix at all.
                    .setMaxUpdateAgeMillis(if (freshHighAccuracyOnly) 0L else 10_000L)
                    .build()
                // A null result from the provider is returned as is; only an exception or timeout
                // leads to the last-known fallback.
                fusedClient.getCurrentLocation(request, cancellationToken.token).await(cancellationToken)
            }
        } catch (e: Exception) {
            // A cancelled caller stops here; only the timeout's own cancellation falls back.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            // On timeout, cancelling the token stops the pending fused request so it does not keep
            // running after this call has given up.
            if (e is TimeoutCancellationException) cancellationToken.cancel()
            // Fresh-only mode never accepts a cached location, even as a fallback.
            if (freshHighAccuracyOnly) {
                Log.w(TAG, "Fresh high-accuracy find-phone fix unavailable", e)
                return null
            }
            Log.w(TAG, "High-accuracy fix unavailable, falling back to last known", e)
            lastKnown()
        }
    }

    /**
     * Never throws. A failure is logged and becomes null, and a null cached location is also
     * passed through as null.
     */
    private suspend fun lastKnown(): Location? = try {
        fusedClient.lastLocation.await()
    } catch (e: Exception) {
        Log.e(TAG, "No cached location either", e)
        null
    }

    private companion object {
        const val TAG = "SignalFlare"
        const val FIX_TIMEOUT_MS = 12_000L
    }
}

/*
 * Shows the user whether a share send succeeded.
 */
package com.sybetro.sigflare

import android.content.SharedPreferences
import com.sybetro.sigflare.dispatch.DispatchResult

internal fun MainActivity.reportShareResult(result: DispatchResult, prefs: SharedPreferences) {
    if (result.success) {
        // Only a success stamps last_sent, in epoch milliseconds, so a failure leaves the earlier
        // time in place.
        prefs.edit().putLong("last_sent", System.currentTimeMillis()).apply()
        toast(getString(R.string.share_app_sent, 1))
    } else {
        toast(getString(R.string.share_app_failed))
    }
}

/*
 * Shows a help dialog with the fallback text, an OK button and a button that opens this app's
 * system settings page. A setup guide is fetched first, and a video button is added only when that
 * guide has a video URL that is not blank.
 */
package com.sybetro.sigflare

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.appcompat.app.AlertDialog

import com.sybetro.sigflare.net.SetupGuide

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackgroundHelp(
    private val fallback: String,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        // The fetch runs on the IO dispatcher, and the dialog is then built and shown in the
        // caller's context once it returns.
        val guide: SetupGuide? = withContext(Dispatchers.IO) { fetchSetupGuide() }
        val dialog =
            AlertDialog.Builder(activity)
                .setTitle(R.string.help_title)
                .setMessage(fallback)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton("Open app settings") { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")))
                }
        // A null guide or a blank URL leaves only two buttons, and this check is why the later
        // non-null assertion holds.
        if (!guide?.videoUrl.isNullOrBlank()) {
            dialog.setNeutralButton("Watch setup video") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(guide!!.videoUrl)))
            }
        }
        dialog.show()
    }
}

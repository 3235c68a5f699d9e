package com.sybetro.sigflare

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.sybetro.sigflare.data.AppDatabase
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Locate — shows the web `/app/locate` page in a WebView.
 *
 * Auth travels through the query string (?token=<raw bearer>),
 * taken from the stored webhook auth with any "Bearer " prefix
 * removed. An optional "device_name" extra is passed on as the
 * target device.
 */
class LocateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Locate phones"
        }

        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webViewClient = object : WebViewClient() {
                // Other navigation stays inside the WebView; Google Maps links and
                // geo: URIs are handed to an external app instead.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String
                ): Boolean {
                    val uri = Uri.parse(url)
                    // Returning true cancels the WebView load. Any host containing either string,
                    // or the geo scheme, goes to an external app.
                    return if (uri.host?.contains("google.com", ignoreCase = true) == true ||
                        uri.host?.contains("maps.google", ignoreCase = true) == true ||
                        uri.scheme == "geo"
                    ) {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                        true
                    } else {
                        false
                    }
                }
            }
        }
        setContentView(webView)

        lifecycleScope.launch {
            // The database read runs on the IO dispatcher; the page loads only after it returns,
            // so the WebView stays blank until then.
            val token = withContext(Dispatchers.IO) {
                val db = AppDatabase.get(this@LocateActivity)
                // Only an exact, case-sensitive "Bearer " prefix is removed before trimming, so
                // "Bearer abc " becomes "abc" while "bearer abc" keeps its prefix.
                db.configDao().getOrCreate().webhookAuth
                    .removePrefix("Bearer ").trim()
            }
            val deviceTarget = intent.getStringExtra("device_name").orEmpty()
            // A blank or absent name adds no target parameter.
            val targetParam = if (deviceTarget.isNotBlank()) {
                "&target=${URLEncoder.encode(deviceTarget, "UTF-8")}"
            } else {
                ""
            }
            // A fresh timestamp makes every URL distinct, so no cached copy is reused.
            val cacheBust = System.currentTimeMillis()
            // The token is URL-encoded so characters such as '+', '/' or '=' survive the query
            // string.
            val url =
                "https://app-backend.example/app/locate?embed=android&token=" +
                    "${URLEncoder.encode(token, "UTF-8")}$targetParam&t=$cacheBust"
            webView.loadUrl(url)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}

/*
 * Smoke tests that every screen opens with its layout and that both widget layouts inflate. They
 * also check that LocateActivity loads its web page with the stored token and target device
 * URL-encoded, followed by a numeric t parameter. Each test starts from a cleared database
 * singleton.
 */
package com.sybetro.sigflare

import android.app.Activity
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.data.ConfigEntity
import com.sybetro.sigflare.databinding.WidgetMapBinding
import com.sybetro.sigflare.databinding.WidgetQuickLocateBinding
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetDatabase()

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().get()
    /**
     * The first child of the content frame is the activity's own root view, which for
     * LocateActivity is expected to be a WebView.
     */
    private fun Activity.content() = requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    @Test fun locatePassesTokenAndTarget() {
        // The token holds +, / and = so that the URL encoding is exercised.
        runBlocking { AppDatabase.get(app).configDao().save(ConfigEntity(webhookAuth = "Bearer a+b/c=")) }
        val web = open(LocateActivity::class.java, Intent(app, LocateActivity::class.java).putExtra("device_name", "Mom's phone")).content() as WebView
        waitUntil { shadowOf(web).lastLoadedUrl != null }
        // Worked example: the token "a+b/c=" becomes a%2Bb%2Fc%3D, and "Mom's phone" becomes
        // Mom%27s+phone, with the space form-encoded as +.
        val prefix = "https://app-backend.example/app/locate?embed=android&token=a%2Bb%2Fc%3D&target=Mom%27s+phone&t="
        // The loaded URL is passed as the failure message, so a mismatch shows what was actually
        // loaded.
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.matches(Regex(Regex.escape(prefix) + "\\d+")))
    }

    @Test fun widgetLayoutsInflate() {
        // The app theme is wrapped around the context so that themed attributes in the widget
        // layouts resolve during inflation.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.AppTheme))
        assertNotNull(WidgetMapBinding.inflate(inflater).mapWidgetStatus)
        assertNotNull(WidgetQuickLocateBinding.inflate(inflater).quickLocateButton)
    }

    @Test fun everyScreenOpensWithItsLayout() {
        mapOf(
            WelcomeActivity::class.java to R.id.submitButton, AdvancedActivity::class.java to R.id.saveButton,
            EmailAddressesActivity::class.java to R.id.emailLogContainer,
        ).forEach { (type, id) -> assertNotNull(type.simpleName, open(type).requireViewById<android.view.View>(id)) }
        assertTrue(open(LocateActivity::class.java).content() is WebView)
    }
}

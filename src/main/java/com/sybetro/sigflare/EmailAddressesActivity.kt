/*
 * Shows the account and sender addresses that arrive as intent extras, then fills two sections
 * asynchronously on lifecycleScope. Email-enabled contacts are read from the local database on the
 * IO dispatcher. The email log is fetched using webhook settings stored in the same database. Both
 * results are applied to the views back on the main thread, and each log row is built in code
 * rather than inflated from a layout.
 */
package com.sybetro.sigflare

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.databinding.ActivityEmailAddressesBinding
import com.sybetro.sigflare.net.EmailLogClient
import com.sybetro.sigflare.net.EmailLogEntry
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the account and sender email addresses, the email-enabled contacts
 * (managed in Advanced → Contacts) and the recent email log.
 */
class EmailAddressesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEmailAddressesBinding
    private val db by lazy { AppDatabase.get(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEmailAddressesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras become empty strings, so the ifBlank fallbacks below show placeholder
        // text instead of null.
        val accountEmail = intent.getStringExtra(EXTRA_ACCOUNT_EMAIL).orEmpty()
        val fromEmail = intent.getStringExtra(EXTRA_FROM_EMAIL).orEmpty()

        binding.accountEmailText.text =
            accountEmail.ifBlank { getString(R.string.not_logged_in) }
        binding.fromEmailText.text =
            fromEmail.ifBlank { getString(R.string.email_addresses_intro) }

        binding.manageContactsButton.setOnClickListener {
            startActivity(
                Intent(this, AdvancedActivity::class.java)
                    .putExtra("focus_contacts", true)
            )
        }

        lifecycleScope.launch {
            val contacts = withContext(Dispatchers.IO) {
                // A contact is left out only when its lowercased name contains both "signal" and
                // "flare", so "Signal Flare Bot" is hidden while "Signal Team" still appears.
                db.contactDao().emailEnabled().filter {
                    !(it.name.lowercase().contains("signal") &&
                        it.name.lowercase().contains("flare"))
                }
            }
            binding.contactsEmailText.text = if (contacts.isEmpty()) {
                getString(R.string.email_contacts_none)
            } else {
                contacts.joinToString("\n") { "${it.name} — ${it.email}" }
            }
        }

        loadEmailLog()
    }

    private fun loadEmailLog() {
        lifecycleScope.launch {
            val entries = withContext(Dispatchers.IO) {
                val cfg = db.configDao().getOrCreate()
                // The log is fetched only when both the webhook URL and auth are non-blank.
                // Otherwise, or when the client throws, the result is an empty list, which shows
                // the empty message.
                if (cfg.webhookUrl.isNotBlank() && cfg.webhookAuth.isNotBlank()) {
                    runCatching {
                        EmailLogClient(cfg.webhookUrl, cfg.webhookAuth).fetch()
                    }.getOrElse { emptyList() }
                } else emptyList()
            }
            binding.emailLogProgress.visibility = View.GONE
            // Clearing first keeps rows from piling up if the log is loaded again.
            binding.emailLogContainer.removeAllViews()
            binding.emailLogEmpty.visibility =
                if (entries.isEmpty()) View.VISIBLE else View.GONE
            for (entry in entries) {
                binding.emailLogContainer.addView(emailLogRow(entry))
            }
        }
    }

    private fun emailLogRow(entry: EmailLogEntry): View {
        val density = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 8 dp to pixels; at a density of 2.75 this gives 22 px above and below each
            // row.
            val padding = (8 * density).toInt()
            setPadding(0, padding, 0, padding)
        }
        root.addView(TextView(this).apply {
            text = (if (entry.success) "✓" else "✗") + "  " + entry.subject
            // The opaque ARGB literals exceed Int.MAX_VALUE as Longs, and toInt keeps their bit
            // pattern for setTextColor.
            setTextColor(if (entry.success) 0xFF2E7D32.toInt() else 0xFFC62828.toInt())
            textSize = 14f
        })
        root.addView(TextView(this).apply {
            text = buildString {
                append("To ").append(entry.recipient)
                formatSentAt(entry.sentAt)?.let { append(" · ").append(it) }
                // The failure detail is appended only for failed sends that carry non-blank detail
                // text.
                if (!entry.success && !entry.detail.isNullOrBlank()) append(" · ").append(entry.detail)
            }
            alpha = 0.7f
            textSize = 12f
        })
        return root
    }

    private fun formatSentAt(iso: String?): String? {
        // A null, blank or unparsable timestamp returns null, so the row omits the time segment. A
        // valid ISO instant is shown in the device's time zone with US month names and AM/PM.
        if (iso.isNullOrBlank()) return null
        return try {
            DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(iso))
        } catch (_: Exception) { null }
    }

    companion object {
        const val EXTRA_ACCOUNT_EMAIL = "account_email"
        const val EXTRA_FROM_EMAIL = "from_email"
    }
}

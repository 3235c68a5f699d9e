/*
 * Checks how the app's network clients turn backend replies into results and errors, using
 * BackendStub (started once on port 8787 and shared by every test in the JVM) or a small local
 * server with fixed replies. BackendStub keeps every account in memory until the JVM exits, so
 * each test instance registers under a fresh email. The family test then moves that account to the
 * Family plan, adds a member through an invite and uses the two sessions to check owner-only
 * rules. The command test queues, pops and acknowledges remote commands through the same account.
 */
package com.sybetro.sigflare.net

import backend.BackendStub
import com.sybetro.sigflare.serve
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendClientsTest {
    /**
     * BackendStub.start binds a port only on its first call and later returns the same base URL,
     * so JUnit's new instance per test reuses one server.
     */
    private val base = BackendStub.start(8787)
    /**
     * The nanoTime suffix keeps emails unique, because a repeated registration would get 409
     * "Email already registered" from the accounts kept since the first test.
     */
    private val email = "c${System.nanoTime()}@example.com"
    private val client = BackendClient("$base/api/app/login", "$base/api/app/register")

    /**
     * The cast fails the test with a ClassCastException unless registration succeeds. "secret123"
     * has 9 characters, past BackendStub's 8-character minimum, and "dev-$mail" gives each account
     * its own device.
     */
    private fun register(mail: String = email) = client.register(mail, "secret123", "Ann", "dev-$mail", "Phone") as LoginResult.Success

    /**
     * Gives the message of whatever the call throws, or null if it returns, so one equality check
     * proves both that it failed and why.
     */
    private fun failure(call: () -> Unit) = runCatching(call).exceptionOrNull()?.message

    @Test fun loginResultKindsFromTheBackend() {
        val s = register()
        assertEquals(listOf(email, "free", false), listOf(s.email, s.plan, s.pro))
        // The duplicate check runs after the email and password checks, which both pass here, so
        // the 409 reply is what becomes EmailTaken.
        assertEquals(LoginResult.EmailTaken, client.register(email, "secret123", "", "d", "Phone"))
        assertEquals(LoginResult.BadCredentials, client.login(email, "wrong-pass", "d"))
        // "nope" has no "@", so it fails BackendStub's email pattern and its 400 message is
        // expected back as Rejected.
        assertEquals(LoginResult.Rejected("Enter a valid email address"), client.register("nope", "secret123", "", "d", "Phone"))
        assertTrue(client.login(email, "secret123", "d") is LoginResult.Success)
    }

    @Test fun otherRepliesAndNetworkFailures() {
        // Each path maps to a fixed pair of HTTP status and body, so every login below uses its
        // path as the login URL.
        val replies = mapOf(
            "/confirm" to (202 to """{"confirm_email":true,"email":"a@b.co"}"""),
            "/bare" to (403 to ""),
            "/down" to (503 to """{"error":"maintenance"}"""),
            "/garbled" to (200 to "<html>"),
            "/api/app/entitlement" to (200 to """{"plan":"free","limit":null,"alert_email":null}"""),
        )
        val server = serve(replies)
        val url = "http://localhost:${server.address.port}"
        try {
            fun login(path: String) = BackendClient(url + path, "").login("a@b.co", "pw", "d")
            assertEquals(LoginResult.ConfirmEmailRequired("a@b.co"), login("/confirm"))
            // With an empty body there is no error message to show, so the status code becomes the
            // text.
            assertEquals(LoginResult.Error("HTTP 403"), login("/bare"))
            assertEquals(LoginResult.Error("maintenance"), login("/down"))
            assertTrue(login("/garbled") is LoginResult.Error)
            // Only /api/app/entitlement is served here, yet the client is given the /api/flare URL
            // and must still reach it; the JSON null for alert_email must come back as null, not
            // as a string.
            assertNull(EntitlementClient("$url/api/flare", "").get().alertEmail)
        } finally {
            server.stop(0)
        }
        // The server is already stopped, so this checks that a refused connection comes back as an
        // Error result instead of an exception.
        assertTrue(BackendClient("$url/gone", "").login("a@b.co", "pw", "d") is LoginResult.Error)
    }

    @Test fun familyRulesReachTheCaller() {
        val owner = register()
        val family = FamilyInviteClient(owner.webhookUrl, "Bearer ${owner.token}")
        // The account is still on the free plan, so BackendStub refuses the invite with 403.
        assertEquals("Invites need the Family plan", failure { family.create() })
        BackendStub.setPlan(email, "family")
        val invite = family.create()
        // used counts the devices already on the account, here only the owner's, out of 5 seats.
        assertEquals(1 to 5, invite.used to invite.limit)
        val enroll = { token: String?, password: String -> family.enroll(token, null, "kid", "Kid", "+1555", password) }
        // BackendStub finds the invite before it checks the password and removes it only after
        // every check passes, so a rejected password leaves the token usable for the next line.
        assertEquals(LoginResult.Rejected("Password must be at least 8 characters"), enroll(invite.url.substringAfterLast('/'), "short"))
        val kid = enroll(invite.url.substringAfterLast('/'), "kidpass12") as LoginResult.Success
        assertEquals(LoginResult.Rejected("This invite is not valid or was already used"), enroll(invite.url.substringAfterLast('/'), "kidpass12"))

        // kid shares the owner's account but its device joined through an invite, which makes it a
        // member and not the owner.
        val member = FamilyInviteClient(kid.webhookUrl, "Bearer ${kid.token}")
        assertEquals("Only the Family plan owner can do this", failure { member.setHealthThreshold(3600, true) })
        assertEquals("The threshold must be at least one minute", failure { family.setHealthThreshold(30, true) })
        family.setHealthThreshold(7200, false)
        val health = family.health()
        assertEquals(Triple(7200, false, true), Triple(health.thresholdSeconds, health.remindersEnabled, health.owner))
        // Every request refreshes the calling device's last-seen time, so both devices are well
        // inside the 7200 s threshold.
        assertTrue(health.devices.all { it.healthy == true })
        // current marks only the caller's device, so the single non-current one is the kid's.
        val kidDevice = health.devices.single { !it.current }
        // Removal also drops the device's sessions, which is why the second removal gives 404 and
        // the kid's token then gets 401.
        family.removeDevice(kidDevice.id)
        assertEquals("Device not found", failure { family.removeDevice(kidDevice.id) })
        assertEquals("Sign in required", failure { member.health() })
    }

    @Test fun commandsArePoppedAndAcknowledged() {
        val s = register()
        val commands = RemoteCommandClient(s.webhookUrl, "Bearer ${s.token}")
        // No command is queued yet, so the poll gives null.
        assertNull(commands.poll())
        // The command goes to every device of the account; this account has only the one from
        // register.
        val id = BackendStub.queueCommand(email, "ring_start")
        assertEquals(RemoteCommand(id, "ring_start"), commands.poll())
        // A poll pops the command, so a second poll finds the queue empty.
        assertNull(commands.poll())
        commands.acknowledge(id, true, batteryPct = 42)
        assertEquals(42, BackendStub.ack(id).getInt("battery_pct"))
        commands.reportSoundStopped()
        assertEquals(1, BackendStub.soundStops(email))
        assertEquals("Sign in required", failure { RemoteCommandClient(s.webhookUrl, "Bearer nope").poll() })
    }
}

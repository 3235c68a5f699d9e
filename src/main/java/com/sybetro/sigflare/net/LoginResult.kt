/*
 * Maps the reply to a sign-in style request onto one LoginResult case. The request is sent without
 * authorization, and the cases are tried in order: email confirmation, success on 200, fixed cases
 * for 401 and 409, a server message for other 4xx codes, and Error for everything else.
 */
package com.sybetro.sigflare.net

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

sealed class LoginResult {
    data class Success(
        val token: String, val webhookUrl: String, val accountId: String, val email: String,
        val plan: String, val pro: Boolean, val phone: String,
    ) : LoginResult()
    object BadCredentials : LoginResult()
    object EmailTaken : LoginResult()
    data class ConfirmEmailRequired(val email: String) : LoginResult()
    data class Rejected(val message: String) : LoginResult()
    data class Error(val detail: String) : LoginResult()
}

/** Posts a register, login or enroll request (no authorization) and maps the reply. */
internal fun loginResult(url: String, request: JSONObject): LoginResult = try {
    val (code, text) = backendCall(url, "", request)
    // Only 2xx bodies are parsed. A 2xx reply that is not JSON throws and becomes the
    // unreadable-reply error.
    val json = if (code in 200..299) JSONObject(text) else null
    when {
        json != null && json.optBoolean("confirm_email") ->
            LoginResult.ConfirmEmailRequired(json.optString("email", request.optString("email")))
        // token and webhook_url are required. If either is missing, getString throws and the
        // result is the unreadable-reply error.
        code == 200 && json != null -> LoginResult.Success(
            token = json.getString("token"),
            webhookUrl = json.getString("webhook_url"),
            accountId = json.optString("account_id"),
            email = json.optString("email", request.optString("email")),
            plan = json.optString("plan", "free"),
            pro = json.optBoolean("pro", false),
            phone = json.optString("phone"),
        )
        code == 401 -> LoginResult.BadCredentials
        code == 409 -> LoginResult.EmailTaken
        else -> {
            val message = errorText(text)
            // Example: a 422 with {"error":"Weak password"} gives Rejected. A 500 with the same
            // body gives Error("Weak password"), and a 503 with no body gives Error("HTTP 503").
            if (code in 400..499 && message != null) LoginResult.Rejected(message)
            else LoginResult.Error(message ?: "HTTP $code")
        }
    }
} catch (e: IOException) {
    LoginResult.Error(e.message ?: e.javaClass.simpleName)
} catch (e: JSONException) {
    LoginResult.Error("Unreadable reply from the server")
}

/*
 * Fetches the setup guide from the backend, returning null whenever the request throws.
 */
package com.sybetro.sigflare

import com.sybetro.sigflare.net.SetupClient
import com.sybetro.sigflare.net.SetupGuide

internal suspend fun fetchSetupGuide(): SetupGuide? = runCatching {
    SetupClient("https://app-backend.example/api/app/setup").get()
}.getOrNull()

/*
 * Holds the URL of a setup video.
 */
package com.sybetro.sigflare.net

data class SetupGuide(val videoUrl: String)

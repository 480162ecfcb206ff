/*
 * Immutable bundle of channel, filename and text, plus an optional token and image Uri.
 */
package com.ixdania.pocket.data

import android.net.Uri

data class InboundSharePayload(
    val sourceChannel: String,
    val filename: String,
    val textContent: String,
    val detectedFiscLinkToken: String? = null,
    val imageUri: Uri? = null,
)

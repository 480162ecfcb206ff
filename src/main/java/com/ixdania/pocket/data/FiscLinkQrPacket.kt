/*
 * Bundles four strings as one immutable value; nothing here parses or validates them.
 */
package com.ixdania.pocket.data

data class FiscLinkQrPacket(
    val protocol: String,
    val token: String,
    val importUrl: String,
    val seal: String,
)

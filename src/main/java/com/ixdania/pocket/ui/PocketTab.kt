package com.ixdania.pocket.ui

/** The four bottom tabs, in their order on screen. */
enum class PocketTab {
    SCAN_TALK,
    FIREWALL,
    FISCLINK_QR,
    PLANS_QUEUE,
}

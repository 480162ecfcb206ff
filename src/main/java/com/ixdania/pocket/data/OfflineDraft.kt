/*
 * Holds one invoice draft saved offline and converts it to and from JSON using the same five keys.
 */
package com.ixdania.pocket.data

import org.json.JSONObject

data class OfflineDraft(
    val id: String,
    val text: String,
    val country: String,
    val createdAtMs: Long,
    val status: String = "PENDING_SYNC"
) {
    /**
     * Every field is written, status included, so fromJson can restore an equal draft.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("text", text)
        put("country", country)
        put("createdAtMs", createdAtMs)
        put("status", status)
    }

    companion object {
        /**
         * A missing id or text becomes an empty string, a missing country TN, a missing timestamp
         * 0, and a missing status PENDING_SYNC.
         */
        fun fromJson(obj: JSONObject): OfflineDraft = OfflineDraft(
            id = obj.optString("id"),
            text = obj.optString("text"),
            country = obj.optString("country", "TN"),
            createdAtMs = obj.optLong("createdAtMs", 0L),
            status = obj.optString("status", "PENDING_SYNC")
        )
    }
}

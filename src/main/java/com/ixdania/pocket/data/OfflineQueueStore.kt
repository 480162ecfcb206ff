/*
 * Stores an account binding, a sender identity and a queue of text drafts in one private
 * SharedPreferences file. Drafts are kept as a single JSON array string. Every change reads the
 * whole list, edits it in memory and writes it back with apply. The sender identity uses the bound
 * email when there is one, and otherwise a generated id that is saved on first use.
 */
package com.ixdania.pocket.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.util.UUID

class OfflineQueueStore(context: Context) {
    private val prefs = context.getSharedPreferences("ixdania_pocket_queue", Context.MODE_PRIVATE)

    /**
     * A non-blank bound email always wins, so binding an account changes the returned id.
     * Otherwise a stored id is reused, or a new one is made from "android-" plus the first 12 UUID
     * characters (8 hex digits, a dash, 3 hex digits).
     */
    fun getOrCreateDeviceSenderId(): String {
        val email = getAccountEmail()
        if (email.isNotBlank()) return email
        val current = prefs.getString("pocket_device_sender_id", null)
        if (!current.isNullOrBlank()) return current
        val generated = "android-" + UUID.randomUUID().toString().take(12)
        prefs.edit().putString("pocket_device_sender_id", generated).apply()
        return generated
    }

    /**
     * Missing keys read as empty strings, never null.
     */
    fun getAccountEmail(): String = prefs.getString("pocket_account_email", "").orEmpty()
    fun getAccountApiKey(): String = prefs.getString("pocket_account_api_key", "").orEmpty()

    /**
     * Both values are trimmed, so an all-space email counts as blank for the sender id.
     */
    fun saveAccountBinding(email: String, apiKey: String) {
        prefs.edit()
            .putString("pocket_account_email", email.trim())
            .putString("pocket_account_api_key", apiKey.trim())
            .apply()
    }

    fun clearAccountBinding() {
        prefs.edit()
            .remove("pocket_account_email")
            .remove("pocket_account_api_key")
            .apply()
    }

    fun listDrafts(): List<OfflineDraft> {
        val raw = prefs.getString(KEY_DRAFTS, "[]") ?: "[]"
        return parseDraftsJson(raw)
    }

    /**
     * The draft goes in at index 0, so the list stays newest first.
     */
    fun enqueueDraft(text: String, country: String): OfflineDraft {
        val draft = OfflineDraft(
            id = "draft_${UUID.randomUUID().toString().take(8)}",
            text = text.trim(),
            country = country.uppercase(),
            createdAtMs = System.currentTimeMillis()
        )
        val drafts = listDrafts().toMutableList()
        drafts.add(0, draft)
        saveDrafts(drafts)
        return draft
    }

    /**
     * An unknown id rewrites the same list unchanged.
     */
    fun removeDraft(id: String) {
        val next = listDrafts().filter { it.id != id }
        saveDrafts(next)
    }

    private fun saveDrafts(drafts: List<OfflineDraft>) {
        prefs.edit().putString(KEY_DRAFTS, serializeDraftsJson(drafts)).apply()
    }

    companion object {
        /**
         * Only drafts stored under this exact key are read.
         */
        private const val KEY_DRAFTS = "offline_drafts_v1"

        fun serializeDraftsJson(drafts: List<OfflineDraft>): String {
            val arr = JSONArray()
            drafts.forEach { arr.put(it.toJson()) }
            return arr.toString()
        }

        /**
         * Any parse error, even in one entry, returns an empty list rather than the entries read
         * so far.
         */
        fun parseDraftsJson(raw: String): List<OfflineDraft> {
            return try {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        add(OfflineDraft.fromJson(arr.getJSONObject(i)))
                    }
                }
            } catch (_: Exception) {
                emptyList()
            }
        }
    }
}

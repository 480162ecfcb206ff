/*
 * Exercises OfflineQueueStore on the Robolectric application context. A second store built on the
 * same context is used to show that drafts, the device sender id and the account binding outlive
 * one instance. The parsing cases call the companion parseDraftsJson directly. One case then
 * writes a broken value into the store's preferences to check that a later save recovers.
 */
package com.ixdania.pocket.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * [OfflineQueueStore]: draft order, ids and normalisation, malformed stored JSON, and the sender
 * id used by the audit.
 */
@RunWith(AndroidJUnit4::class)
class OfflineQueueTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun draftsAreNewestFirstWithFreshIdsAndNormalisedFields() {
        val store = OfflineQueueStore(context)
        // The text is trimmed and the country uppercased. Each draft starts PENDING_SYNC with
        // "draft_" plus eight hex digits as id.
        val first = store.enqueueDraft("  Facture A 100 TND \n", "tn")
        val second = store.enqueueDraft("Facture B", "Ma")
        assertTrue(first.id, Regex("draft_[0-9a-f]{8}").matches(first.id))
        assertNotEquals(first.id, second.id)
        assertEquals("Facture A 100 TND", first.text)
        assertEquals("TN", first.country)
        assertEquals("PENDING_SYNC", first.status)

        // A fresh store rereads storage newest first, so second comes before first.
        val reread = OfflineQueueStore(context).listDrafts()
        assertEquals(listOf(second, first), reread)
        store.removeDraft(second.id)
        assertEquals(listOf(first), store.listDrafts())
        // Removing an unknown id leaves the list unchanged.
        store.removeDraft("draft_unknown")
        assertEquals(listOf(first), store.listDrafts())
    }

    @Test
    fun malformedJsonGivesAnEmptyListThatTheNextSaveReplaces() {
        // Parsing is all or nothing: non-JSON, an object instead of an array, or an array with one
        // non-object entry each give an empty list. Missing country, time and status become TN, 0
        // and PENDING_SYNC.
        assertTrue(OfflineQueueStore.parseDraftsJson("not json").isEmpty())
        assertTrue(OfflineQueueStore.parseDraftsJson("""{"id": "draft_1"}""").isEmpty())
        assertTrue(OfflineQueueStore.parseDraftsJson("""[{"id": "draft_1", "text": "A"}, 5]""").isEmpty())
        assertEquals(
            listOf(OfflineDraft("draft_1", "A", "TN", 0L, "PENDING_SYNC")),
            OfflineQueueStore.parseDraftsJson("""[{"id": "draft_1", "text": "A"}]"""),
        )

        // Truncated JSON stored under the store's own file and key: listDrafts returns empty, and
        // the next enqueue replaces it.
        context.getSharedPreferences("ixdania_pocket_queue", Context.MODE_PRIVATE).edit()
            .putString("offline_drafts_v1", "[{\"id\":").commit()
        val store = OfflineQueueStore(context)
        assertTrue(store.listDrafts().isEmpty())
        val draft = store.enqueueDraft("Facture C", "IT")
        assertEquals(listOf(draft), store.listDrafts())
    }

    @Test
    fun deviceSenderIdIsStableUntilAnEmailIsBound() {
        val store = OfflineQueueStore(context)
        // The id has the shape "android-", eight hex digits, a dash and three hex digits, and a
        // new store returns the same one.
        val device = store.getOrCreateDeviceSenderId()
        assertTrue(device, Regex("android-[0-9a-f]{8}-[0-9a-f]{3}").matches(device))
        assertEquals(device, OfflineQueueStore(context).getOrCreateDeviceSenderId())

        // Both values are trimmed. A bound email replaces the device id as sender, and clearing
        // the binding brings the earlier device id back.
        store.saveAccountBinding("  compta@exemple.tn ", " key-1 ")
        assertEquals("compta@exemple.tn", store.getOrCreateDeviceSenderId())
        assertEquals("key-1", store.getAccountApiKey())
        store.clearAccountBinding()
        assertEquals(device, store.getOrCreateDeviceSenderId())
    }
}

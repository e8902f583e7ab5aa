/*
 * Checks that AccountSyncJson.encodeVault and decodeVault turn a vault into JSON and back
 * unchanged. It also checks that decodeVault returns null for text that is not JSON, for a missing
 * key, and for a value of the wrong type or outside the allowed numbers.
 */
package com.selleren.ntplayer.core.sync

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.sync.AccountSyncSamples.NOW
import com.selleren.ntplayer.core.sync.AccountSyncSamples.vault
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountSyncJsonTest {
    private val encoded = AccountSyncJson.encodeVault(vault())

    /** The encoded vault with one edit applied to its first watch record. */
    private fun withWatchRecord(edit: JSONObject.() -> Unit): String =
        JSONObject(encoded).apply {
            // The path leads to the first record of the first watchProgress group, which is movie
            // m1 in vault(). So each edit changes one field of that record only.
            getJSONArray("watchProgress").getJSONObject(0).getJSONArray("records").getJSONObject(0).edit()
        }.toString()

    @Test
    fun everyFieldSurvivesTheRoundTrip() {
        // Sets completedAt on every record and activeId to null. These fields are then checked in
        // the other state from the one vault() gives its movie record and its activeId.
        val done = vault().watchProgress[0].records.map { it.copy(completedAt = NOW - 7_000) }
        val full = vault(activeId = null, watch = listOf(AccountSyncRecordGroup(listId = "home", records = done)))
        assertEquals(full, AccountSyncJson.decodeVault(AccountSyncJson.encodeVault(full)))
        // Whole-valued decimals are integers; nothing else is coerced.
        assertEquals(vault(), AccountSyncJson.decodeVault(encoded.replace("\"position\":60,", "\"position\":60.0,")))
    }

    @Test
    fun malformedInputGivesNull() {
        // Each input breaks one rule. The inputs are: text that is not JSON, a missing language, a
        // version given as a string, a null profile, a position of 3,000,000,000 (past Int's
        // 2,147,483,647), a fractional position, and a number where title is text.
        listOf(
            "not json",
            JSONObject(encoded).apply { remove("language") }.toString(),
            JSONObject(encoded).apply { put("version", "3") }.toString(),
            JSONObject(encoded).apply { getJSONArray("profiles").put(JSONObject.NULL) }.toString(),
            withWatchRecord { put("position", 3_000_000_000L) },
            withWatchRecord { put("position", 1.5) },
            withWatchRecord { put("title", 5) },
        ).forEach { raw -> assertNull(raw, AccountSyncJson.decodeVault(raw)) }
    }
}

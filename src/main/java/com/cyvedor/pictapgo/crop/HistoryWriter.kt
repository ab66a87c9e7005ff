package com.cyvedor.pictapgo.crop

import com.cyvedor.pictapgo.data.HistoryEntry
import io.realm.Realm

internal object HistoryWriter {
    /**
     * Adds one entry per call; existing entries with the same key are not checked.
     */
    fun addHistoryEntry(key: String, realm: Realm) {
        val historyEntry = HistoryEntry()
        historyEntry.key = key
        realm.b(historyEntry)
    }
}

package com.cyvedor.pictapgo.crop

import com.cyvedor.pictapgo.data.HistoryEntry
import io.realm.Realm

internal object HistoryWriter {
    /**
     * Writes one entry per call; a stored entry with the same key is replaced, so its lastUsed becomes now.
     */
    fun addHistoryEntry(key: String, realm: Realm) {
        val historyEntry = HistoryEntry()
        historyEntry.key = key
        realm.copyToRealmOrUpdate(historyEntry)
    }
}

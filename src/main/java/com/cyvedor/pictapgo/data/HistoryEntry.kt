/*
 * Realm record pairing a unique key with a last-used time in milliseconds, stamped at creation and
 * indexed.
 */
package com.cyvedor.pictapgo.data

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class HistoryEntry : RealmObject() {

  @PrimaryKey
  var key: String = ""
  @Index
  var lastUsed: Long = System.currentTimeMillis()
}

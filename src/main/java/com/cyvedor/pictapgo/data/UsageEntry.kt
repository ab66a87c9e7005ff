/*
 * Realm record giving each unique key a float weight; FIELD_KEY names the key field for queries.
 */
package com.cyvedor.pictapgo.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UsageEntry : RealmObject() {
  @PrimaryKey
  var key: String = ""
  var magicWeight : Float = 0f

  companion object {
    const val FIELD_KEY = "key"
  }
}

/*
 * Realm record holding one string key, which as the primary key cannot repeat.
 */
package com.cyvedor.pictapgo.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FavoriteEntry : RealmObject() {

  @PrimaryKey
  var key: String = ""
}

/*
 * Reads and edits the favorites, history and usage records stored in Realm, and turns each stored
 * key back into a RecipeItem. The three result sets are queried once, at construction, from the
 * default Realm instance. History is ordered by lastUsed and usages by magicWeight, both
 * descending. Keys starting with "filter" resolve through FilterRegistry and keys starting with
 * "recipe" through RecipeRepository. Any other key, or one that does not resolve, is skipped.
 */
package com.cyvedor.pictapgo.recipe

import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.data.FavoriteEntry
import com.cyvedor.pictapgo.data.HistoryEntry
import com.cyvedor.pictapgo.data.UsageEntry
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class StepRepository() {
    private val realm: Realm = Realm.getDefaultInstance()
    private val favorites: RealmResults<FavoriteEntry> = realm.where(FavoriteEntry::class.java).findAll()
    private val history: RealmResults<HistoryEntry> = realm.where(HistoryEntry::class.java).findAll().sort("lastUsed", Sort.DESCENDING)
    private val usages: RealmResults<UsageEntry> = realm.where(UsageEntry::class.java).findAll().sort("magicWeight", Sort.DESCENDING)

    /**
     * getTitle is called on every compared item, so every item in the list must be able to give a
     * title. AdjustmentStep cannot.
     */
    class StepNameComparator : Comparator<RecipeItem> {
        override fun compare(o1: RecipeItem, o2: RecipeItem): Int {
            return compareValues(o1.getTitle(PicTapGoApp.instance), o2.getTitle(PicTapGoApp.instance))
        }
    }


    /**
     * Keys are matched ignoring case, so adding "Filter.X" when "filter.x" is stored writes
     * nothing. A new entry is written inside its own transaction.
     */
    fun addFavorite(key: String) {
        var match = favorites.find { it.key.equals(key, true) }
        if (match == null) {
            match = FavoriteEntry()
            match.key = key
            realm.beginTransaction()
            realm.copyToRealm(match)
            realm.commitTransaction()
        }
    }

    /**
     * Unlike the history and most-used lists, favorites come back sorted by title rather than in
     * stored order.
     */
    fun getFavoriteSteps(): List<RecipeItem> {
        val result = ArrayList<RecipeItem>()
        for (entry in favorites) {
            val step = if (entry.key.startsWith("filter")) {
                FilterRegistry.findByKey(entry.key)
            } else if (entry.key.startsWith("recipe")) {
                RecipeRepository.findRecipe(entry.key)
            } else {
                null
            }
            if (step != null) {
                result.add(step)
            }
        }
        return result.sortedWith(StepNameComparator())
    }

    fun getHistory(): List<RecipeItem> {
        val result = ArrayList<RecipeItem>()
        for (entry in history) {
            val step = if (entry.key.startsWith("filter")) {
                FilterRegistry.findByKey(entry.key)
            } else if (entry.key.startsWith("recipe")) {
                RecipeRepository.findRecipe(entry.key)
            } else {
                null
            }
            if (step != null) {
                result.add(step)
            }
        }
        return result
    }

    fun getMostUsed(): List<RecipeItem> {
        val result = ArrayList<RecipeItem>()
        for (entry in usages) {
            val step = if (entry.key.startsWith("filter")) {
                FilterRegistry.findByKey(entry.key)
            } else if (entry.key.startsWith("recipe")) {
                RecipeRepository.findRecipe(entry.key)
            } else {
                null
            }
            if (step != null) {
                result.add(step)
            }
        }
        return result
    }

    /**
     * Uses the same case-insensitive match as addFavorite and removeFavorite.
     */
    fun isFavorite(key: String): Boolean {
        return favorites.find { it.key.equals(key, true)} != null
    }

    /**
     * Deletes only the first case-insensitive match. An unknown key does nothing.
     */
    fun removeFavorite(key: String) {
        favorites.find { it.key.equals(key, true) }?.let {
            realm.beginTransaction()
            it.deleteFromRealm()
            realm.commitTransaction()
        }
    }
}

/*
 * Wraps the app's default SharedPreferences with typed setters and getters. They cover onboarding
 * flags, an edit counter, ownership and follow flags, timestamps of the last licensed and
 * unlicensed responses, and a pair of album bookmarks. The preferences are fetched from the
 * application instance on each access, so callers need no setup first. Writes go through the
 * androidx edit extension, which applies changes asynchronously by default. The private getters
 * take a per-key default, and listeners can be registered to observe changes.
 */
package com.cyvedor.pictapgo.util

import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.cyvedor.pictapgo.PicTapGoApp

object OnboardingPrefs {
  /**
   * A computed getter, not a stored field, so each use looks the preferences up again; the
   * platform caches the instance for a given name.
   */
  private val preferences: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(PicTapGoApp.instance)

  fun setInt(key: String, value: Int) = preferences.edit {
    putInt(key, value)
  }
  fun setLong(key: String, value: Long) = preferences.edit {
    putLong(key, value)
  }
  fun removeKey(key: String) {
    preferences.edit { remove(key) }
  }
  fun setBoolean(key: String, value: Boolean) = preferences.edit {
    putBoolean(key, value)
  }
  /**
   * Per SharedPreferences.Editor, passing null removes the key.
   */
  fun setString(key: String, value: String?) = preferences.edit { putString(key, value) }
  private fun setStringSet(key: String, value: Set<String>?) = preferences.edit { putStringSet(key, value) }

  private fun getInt2(key: String, defaultValue: Int): Int {
    return preferences.getInt(key, defaultValue)
  }
  private fun getLong2(key: String, defaultValue: Long): Long {
    return preferences.getLong(key, defaultValue)
  }
  private fun getBoolean2(key: String, defaultValue: Boolean): Boolean {
    return preferences.getBoolean(key, defaultValue)
  }
  private fun getString2(key: String, defaultValue: String?): String? {
    return preferences.getString(key, defaultValue)
  }
  private fun getStringSet2(key: String, defaultValue: Set<String>?): Set<String>? {
    return preferences.getStringSet(key, defaultValue)
  }

  /**
   * Clearing the set makes getOtherSingleAlbumId return null until a new pair is stored.
   */
  fun resetSingleAlbumVisible() = setStringSet("singleAlbumFirstVisible", null)

  /**
   * Stored as an unordered set; if bucketId equals uriString the set has one element and is later
   * treated as invalid.
   */
  fun setSingleAlbumFirstVisible(bucketId: String, uriString: String) = setStringSet("singleAlbumFirstVisible", setOf(bucketId, uriString))
  fun getOtherSingleAlbumId(bucketId: String): String? {
    val otherBucketId = getStringSet2("singleAlbumFirstVisible", null)
    return if (otherBucketId != null) {
      if (otherBucketId.size == 2 && otherBucketId.contains(bucketId)) {
        val iter = otherBucketId.iterator()
        var next = iter.next()
        // Set iteration order is not fixed, so the first element may be bucketId itself; in that
        // case the second one is taken.
        if (next == bucketId) {
          next = iter.next()
        }
        next
      } else {
        resetSingleAlbumVisible()
        null
      }
    } else {
      null
    }
  }

  fun getHomeFirstVisible(): String? = getString2("homeFirstVisible", null)

  fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) = preferences.registerOnSharedPreferenceChangeListener(listener)

  fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) = preferences.unregisterOnSharedPreferenceChangeListener(listener)

  fun getCompletedEdits(): Int = getInt2("completedEdits", 0)
  /**
   * Reads the current count, which is 0 when absent, and stores it plus one.
   */
  fun incrementCompletedEdits() = preferences.edit {
    putInt("completedEdits", getCompletedEdits() + 1)
  }
  fun isOnboardingShown(key: OnboardingKey): Boolean {
    // Each flag is stored under its enum constant's name, so renaming a constant orphans its
    // stored value.
    return getBoolean2(key.name, false)
  }

  fun getLastLicensedResponse(): Long {
    return getLong2("lastLicensedResponse", 0)
  }

  fun getLastUnlicensedResponse(): Long? {
    // -1 marks absence, so a stored value of exactly -1 is also reported as null.
    val epoch = getLong2("lastUnlicensedResponse", -1)
    return if (epoch == -1L) {
      null
    } else {
      epoch
    }
  }

  /**
   * The constant names double as preference keys in isOnboardingShown.
   */
  enum class OnboardingKey {
    KEY_ONBOARDING_WELCOME,
    KEY_ONBOARDING_BROWSE,
    KEY_ONBOARDING_STYLE,
    KEY_ONBOARDING_REFINE,
    KEY_ONBOARDING_CROP,
    KEY_ONBOARDING_SHARE,
    KEY_ONBOARDING_GREAT_TASTE
  }

  fun getFilterType(): Int {
    return getInt2("filterType", 0)
  }

  fun getAdjustmentType(): Int {
    // Defaults to 2, whereas the other type getters default to 0.
    return getInt2("adjustmentType", 2)
  }

  fun isSolidBackground(): Boolean {
    return getBoolean2("solidBackground", false)
  }

  fun getMyStyleType(): Int {
    return getInt2("myStyleType", 0)
  }

  fun isBloomOwned(): Boolean {
    return getBoolean2("bloomOwned", false)
  }

  fun isMonoOwned(): Boolean {
    return getBoolean2("monoOwned", false)
  }

  fun isReplichromeMiniOwned(): Boolean {
    return getBoolean2("replichromeMiniOwned", false)
  }

  fun isFacebookLiked(): Boolean {
    return getBoolean2("facebookLiked", false)
  }

  fun isInstagramFollowed(): Boolean {
    return getBoolean2("instagramFollowed", false)
  }

  fun isTwitterFollowed(): Boolean {
    return getBoolean2("twitterFollowed", false)
  }

  fun isMailingListJoined(): Boolean {
    return getBoolean2("mailingListJoined", false)
  }

  fun isRenderingFinalImage() = getBoolean2("isRenderingFinalImage", false)
}

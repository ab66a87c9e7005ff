/*
 * Supplies random ints from one lazily created generator: SplittableRandom on API 24 (N) and
 * later, java.util.Random before that.
 */
package com.cyvedor.pictapgo.util

import android.os.Build
import java.util.Random
import java.util.SplittableRandom

object RandomSource {
  private var generator: Any? = null

  fun getInt(): Int {
    if (generator == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        generator = SplittableRandom()
      } else {
        generator = Random()
      }
    }
    // The same API check as at creation decides the cast, so it always matches the stored
    // generator's type.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      (generator as SplittableRandom).nextInt()
    } else {
      (generator as Random).nextInt()
    }
  }
}

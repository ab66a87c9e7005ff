package com.squareup.picasso

/**
 * Holds no state; each call fetches the instance again through Picasso.get().
 */
object PicassoMemoryCache {

    fun clear() {
        Picasso.get().cache.clear()
    }
}

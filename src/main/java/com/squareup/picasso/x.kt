package com.squareup.picasso

/**
 * Holds no state; each call fetches the instance again through Picasso.get().
 */
object x {

    fun a() {
        val picasso = Picasso.get()
        val cache = picasso.cache
        cache.clear()
    }
}

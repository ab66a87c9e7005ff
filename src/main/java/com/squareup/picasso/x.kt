package com.squareup.picasso

/**
 * Holds no state; each call fetches the instance again through u.b().
 */
object x {

    fun a() {
        val picasso = u.b()
        val cache = picasso.e
        cache.c()
    }
}

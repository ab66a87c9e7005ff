/*
 * Declares an empty object that holds no state and no behaviour.
 */
package com.cyvedor.pictapgo.util

object Singleton {
}

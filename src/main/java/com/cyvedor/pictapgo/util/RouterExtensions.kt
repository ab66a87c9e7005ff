/*
 * Sets one change handler for both push and pop on a Conductor transaction and returns the same
 * transaction for chaining.
 */
package com.cyvedor.pictapgo.util

import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.RouterTransaction

fun RouterTransaction.withChangeHandler(changeHandler: ControllerChangeHandler): RouterTransaction {
  pushChangeHandler(changeHandler)
  popChangeHandler(changeHandler)
  return this
}

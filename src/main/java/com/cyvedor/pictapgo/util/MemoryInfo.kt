package com.cyvedor.pictapgo.util

/**
 * Heap the app may still allocate: the runtime's limit less what is in use now, in bytes.
 */
object MemoryInfo {
  fun availableMemory(): Long {
    val runtime = Runtime.getRuntime()
    return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
  }
}

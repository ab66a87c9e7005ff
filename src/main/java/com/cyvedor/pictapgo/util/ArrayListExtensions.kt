/*
 * Appends elements only when contains finds no equal one, keeping order.
 */
package com.cyvedor.pictapgo.util

fun <T> ArrayList<T>.addIfAbsent(o: T) {
	if (!contains(o)) {
		add(o)
	}
}
fun <T> ArrayList<T>.addAllIfAbsent(newValues: Collection<T>) {
	for (newValue in newValues) {
		addIfAbsent(newValue)
	}
}

/*
 * Small RxJava conveniences: a negated isDisposed check and a named wrapper around
 * CompositeDisposable.add.
 */
package com.cyvedor.pictapgo.util

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.isNotDisposed(): Boolean = !this.isDisposed

fun CompositeDisposable.addDisposable(disposable: Disposable) {
  add(disposable)
}

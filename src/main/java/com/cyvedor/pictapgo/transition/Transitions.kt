package com.cyvedor.pictapgo.transition

import android.support.transition.TransitionSet
import android.support.transition.f
import android.support.transition.g
import android.support.transition.v
import android.view.View

fun slideInTransition(target: View) = TransitionSet()
    .f(target)
    .b(f())
    .b(g())
    .c(300)

fun fadeInTransition(target: View) = TransitionSet()
        .f(target)
        .b(g())
        .c(300)

fun slideTransition(target: View, gravity: Int) = TransitionSet()
        .f(target)
        .b(v(gravity))
        .c(300)

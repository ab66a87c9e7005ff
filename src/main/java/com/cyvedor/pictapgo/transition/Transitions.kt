/*
 * Builds transition sets for a single target view, each lasting 300 ms. The options are a bounds
 * change played together with a fade, a fade alone, or a slide from the edge given by gravity.
 */
package com.cyvedor.pictapgo.transition

import android.support.transition.TransitionSet
import android.support.transition.ChangeBounds
import android.support.transition.Fade
import android.support.transition.Slide
import android.view.View

fun slideInTransition(target: View) = TransitionSet()
    .addTarget(target)
    .addTransition(ChangeBounds())
    .addTransition(Fade())
    .setDuration(300)

fun fadeInTransition(target: View) = TransitionSet()
        .addTarget(target)
        .addTransition(Fade())
        .setDuration(300)

fun slideTransition(target: View, gravity: Int) = TransitionSet()
        .addTarget(target)
        .addTransition(Slide(gravity))
        .setDuration(300)

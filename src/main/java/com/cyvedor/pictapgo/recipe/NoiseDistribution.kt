/*
 * Names two kinds of random noise spread: Gaussian and uniform.
 */
package com.cyvedor.pictapgo.recipe

enum class NoiseDistribution { GAUSSIAN, UNIFORM }

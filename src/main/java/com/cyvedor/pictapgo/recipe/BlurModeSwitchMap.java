/*
 * Holds two lookup arrays, each sized to the NoiseDistribution constant count and indexed by
 * ordinal, in which GAUSSIAN maps to case number 1 and every other constant stays 0.
 */
package com.cyvedor.pictapgo.recipe;

public final class BlurModeSwitchMap {
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$util$recipe$RSBlurMode = new int[NoiseDistribution.values().length];
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$util$recipe$RSBlurMode$;

    static {
        $SwitchMap$com$cyvedor$pictapgo$util$recipe$RSBlurMode[NoiseDistribution.GAUSSIAN.ordinal()] = 1;
        $SwitchMap$com$cyvedor$pictapgo$util$recipe$RSBlurMode$ = new int[NoiseDistribution.values().length];
        $SwitchMap$com$cyvedor$pictapgo$util$recipe$RSBlurMode$[NoiseDistribution.GAUSSIAN.ordinal()] = 1;
    }
}

/*
 * Maps each OnboardingPrefs.OnboardingKey constant by ordinal to a case number, filled once at
 * class initialization; any key not listed reads as 0.
 */
package com.cyvedor.pictapgo.util;

public final class OnboardingStepSwitchMap {
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$util$OnboardingPrefs$OnboardingKey = new int[OnboardingPrefs.OnboardingKey.values().length];

    static {
        // The seven keys get 1 through 7 in the order welcome, browse, style, refine, crop, share,
        // great taste; the numbers come from this order rather than from the keys' ordinals, so
        // reordering the enum leaves the mapping intact.
        $SwitchMap$com$cyvedor$pictapgo$util$OnboardingPrefs$OnboardingKey[OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_WELCOME.ordinal()] = 1;
        $SwitchMap$com$cyvedor$pictapgo$util$OnboardingPrefs$OnboardingKey[OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_BROWSE.ordinal()] = 2;
        $SwitchMap$com$cyvedor$pictapgo$util$OnboardingPrefs$OnboardingKey[OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_STYLE.ordinal()] = 3;
        $SwitchMap$com$cyvedor$pictapgo$util$OnboardingPrefs$OnboardingKey[OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_REFINE.ordinal()] = 4;
        $SwitchMap$com$cyvedor$pictapgo$util$OnboardingPrefs$OnboardingKey[OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_CROP.ordinal()] = 5;
        $SwitchMap$com$cyvedor$pictapgo$util$OnboardingPrefs$OnboardingKey[OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_SHARE.ordinal()] = 6;
        $SwitchMap$com$cyvedor$pictapgo$util$OnboardingPrefs$OnboardingKey[OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_GREAT_TASTE.ordinal()] = 7;
    }
}

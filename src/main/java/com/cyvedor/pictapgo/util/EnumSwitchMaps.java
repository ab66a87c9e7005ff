/*
 * Holds four lookup tables that translate enum constants to case numbers by ordinal, for
 * FilterCategory, ShareType, ErrorAction and SocialChannel. Each table is sized to its enum's
 * constant count when the class initializes, and values run from 1 in the order listed, so any
 * constant left out, including one the enum gains, reads as 0.
 */
package com.cyvedor.pictapgo.util;

public final class EnumSwitchMaps {
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$util$FilterCategory = new int[FilterCategory.values().length];
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$util$ShareTarget;
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$util$ErrorAction;
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$util$SocialLink;

    static {
        // The eight FilterCategory constants listed get 1 through 8; if the enum holds more, those
        // extra slots stay 0.
        $SwitchMap$com$cyvedor$pictapgo$util$FilterCategory[FilterCategory.FAVORITES.ordinal()] = 1;
        $SwitchMap$com$cyvedor$pictapgo$util$FilterCategory[FilterCategory.MOST_USED.ordinal()] = 2;
        $SwitchMap$com$cyvedor$pictapgo$util$FilterCategory[FilterCategory.HISTORY.ordinal()] = 3;
        $SwitchMap$com$cyvedor$pictapgo$util$FilterCategory[FilterCategory.RECIPES.ordinal()] = 4;
        $SwitchMap$com$cyvedor$pictapgo$util$FilterCategory[FilterCategory.ALL_FILTERS.ordinal()] = 5;
        $SwitchMap$com$cyvedor$pictapgo$util$FilterCategory[FilterCategory.BASIC_FILTERS.ordinal()] = 6;
        $SwitchMap$com$cyvedor$pictapgo$util$FilterCategory[FilterCategory.COLOR_FILTERS.ordinal()] = 7;
        $SwitchMap$com$cyvedor$pictapgo$util$FilterCategory[FilterCategory.BW_FILTERS.ordinal()] = 8;
        // Indexed by ShareType ordinals; INSTAGRAM through OPEN_IN get 1 to 7 in listed order, so
        // for example EMAIL reads 5.
        $SwitchMap$com$cyvedor$pictapgo$util$ShareTarget = new int[ShareType.values().length];
        $SwitchMap$com$cyvedor$pictapgo$util$ShareTarget[ShareType.INSTAGRAM.ordinal()] = 1;
        $SwitchMap$com$cyvedor$pictapgo$util$ShareTarget[ShareType.FACEBOOK.ordinal()] = 2;
        $SwitchMap$com$cyvedor$pictapgo$util$ShareTarget[ShareType.TWITTER.ordinal()] = 3;
        $SwitchMap$com$cyvedor$pictapgo$util$ShareTarget[ShareType.GALLERY.ordinal()] = 4;
        $SwitchMap$com$cyvedor$pictapgo$util$ShareTarget[ShareType.EMAIL.ordinal()] = 5;
        $SwitchMap$com$cyvedor$pictapgo$util$ShareTarget[ShareType.MMS.ordinal()] = 6;
        $SwitchMap$com$cyvedor$pictapgo$util$ShareTarget[ShareType.OPEN_IN.ordinal()] = 7;
        // ErrorAction values 1 to 4 follow the order UNINSTALL, GO_TO_PLAY_STORE, CLOSE_APP,
        // RETRY, not necessarily the enum's declaration order.
        $SwitchMap$com$cyvedor$pictapgo$util$ErrorAction = new int[ErrorAction.values().length];
        $SwitchMap$com$cyvedor$pictapgo$util$ErrorAction[ErrorAction.UNINSTALL.ordinal()] = 1;
        $SwitchMap$com$cyvedor$pictapgo$util$ErrorAction[ErrorAction.GO_TO_PLAY_STORE.ordinal()] = 2;
        $SwitchMap$com$cyvedor$pictapgo$util$ErrorAction[ErrorAction.CLOSE_APP.ordinal()] = 3;
        $SwitchMap$com$cyvedor$pictapgo$util$ErrorAction[ErrorAction.RETRY.ordinal()] = 4;
        // Indexed by SocialChannel ordinals; FACEBOOK, INSTAGRAM, MAILING_LIST and TWITTER get 1
        // to 4 in that order.
        $SwitchMap$com$cyvedor$pictapgo$util$SocialLink = new int[SocialChannel.values().length];
        $SwitchMap$com$cyvedor$pictapgo$util$SocialLink[SocialChannel.FACEBOOK.ordinal()] = 1;
        $SwitchMap$com$cyvedor$pictapgo$util$SocialLink[SocialChannel.INSTAGRAM.ordinal()] = 2;
        $SwitchMap$com$cyvedor$pictapgo$util$SocialLink[SocialChannel.MAILING_LIST.ordinal()] = 3;
        $SwitchMap$com$cyvedor$pictapgo$util$SocialLink[SocialChannel.TWITTER.ordinal()] = 4;
    }
}

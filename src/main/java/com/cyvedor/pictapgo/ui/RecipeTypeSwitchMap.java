package com.cyvedor.pictapgo.ui;

/**
 * The first map leaves UNKNOWN at 0, so it matches no case there, while the second gives it 3.
 * RECIPE and RECIPE_PACK are 1 and 2 in both.
 */
public final class RecipeTypeSwitchMap {
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType = new int[MainActivity.RecipeType.values().length];
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType$;

    static {
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType[MainActivity.RecipeType.RECIPE.ordinal()] = 1;
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType[MainActivity.RecipeType.RECIPE_PACK.ordinal()] = 2;
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType$ = new int[MainActivity.RecipeType.values().length];
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType$[MainActivity.RecipeType.RECIPE.ordinal()] = 1;
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType$[MainActivity.RecipeType.RECIPE_PACK.ordinal()] = 2;
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType$[MainActivity.RecipeType.UNKNOWN.ordinal()] = 3;
    }
}

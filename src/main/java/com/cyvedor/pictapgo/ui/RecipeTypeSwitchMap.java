/*
 * Maps MainActivity.ImportType constants by ordinal to case numbers in two arrays; the first
 * assigns RECIPE 1 and RECIPE_PACK 2, leaving UNKNOWN at 0, while the second also gives UNKNOWN 3.
 */
package com.cyvedor.pictapgo.ui;

public final class RecipeTypeSwitchMap {
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType = new int[MainActivity.ImportType.values().length];
    public static final int[] $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType$;

    static {
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType[MainActivity.ImportType.RECIPE.ordinal()] = 1;
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType[MainActivity.ImportType.RECIPE_PACK.ordinal()] = 2;
        // A switch read through the first array sends UNKNOWN to its default branch, whereas this
        // array lets UNKNOWN have its own case.
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType$ = new int[MainActivity.ImportType.values().length];
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType$[MainActivity.ImportType.RECIPE.ordinal()] = 1;
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType$[MainActivity.ImportType.RECIPE_PACK.ordinal()] = 2;
        $SwitchMap$com$cyvedor$pictapgo$ui$MainActivity$RecipeType$[MainActivity.ImportType.UNKNOWN.ordinal()] = 3;
    }
}

/*
 * Builds three ordinal-indexed lookup tables that turn RenderScript Element data types and data
 * kinds into small case numbers starting at 1, filled once when the class initializes; any
 * constant not listed reads as 0.
 */
package com.cyvedor.pictapgo.recipe;

import android.renderscript.Element;

public final class RenderScriptSwitchMaps {
    public static final int[] $SwitchMap$android$renderscript$Element$DataType = new int[Element.DataType.values().length];
    public static final int[] $SwitchMap$android$renderscript$Element$DataType$;
    public static final int[] $SwitchMap$android$renderscript$Element$DataKind;

    static {
        $SwitchMap$android$renderscript$Element$DataType[Element.DataType.UNSIGNED_5_6_5.ordinal()] = 1;
        $SwitchMap$android$renderscript$Element$DataType$ = new int[Element.DataType.values().length];
        $SwitchMap$android$renderscript$Element$DataType$[Element.DataType.UNSIGNED_4_4_4_4.ordinal()] = 1;
        $SwitchMap$android$renderscript$Element$DataType$[Element.DataType.UNSIGNED_8.ordinal()] = 2;
        // Each array is allocated to its enum's full length, so looking up an unlisted ordinal
        // stays in range and returns the default 0.
        $SwitchMap$android$renderscript$Element$DataKind = new int[Element.DataKind.values().length];
        $SwitchMap$android$renderscript$Element$DataKind[Element.DataKind.PIXEL_A.ordinal()] = 1;
        $SwitchMap$android$renderscript$Element$DataKind[Element.DataKind.PIXEL_RGB.ordinal()] = 2;
        $SwitchMap$android$renderscript$Element$DataKind[Element.DataKind.PIXEL_RGBA.ordinal()] = 3;
    }
}

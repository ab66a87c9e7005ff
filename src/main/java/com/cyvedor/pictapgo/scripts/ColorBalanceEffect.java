package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Color balance pass.
 * Root kernel in slot 0; the setters fill the script's exported variables in slot order.
 */
public class ColorBalanceEffect extends ScriptC
{

    public ColorBalanceEffect(RenderScript rs) {
        // The .rs source and its bitcode are not in the repository: empty placeholder bitcode.
        super(rs, "color_balance", new byte[0], new byte[0]);
    }

    public void apply(Allocation ain, Allocation aout) {
        forEach(0, ain, aout, null);
    }
}

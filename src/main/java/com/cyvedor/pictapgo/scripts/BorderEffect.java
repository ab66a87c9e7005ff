package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Combines the input with a mask layer and an overlay layer.
 * Root kernel in slot 0; the setters fill the script's exported variables in slot order.
 */
public class BorderEffect extends ScriptC
{

    public BorderEffect(RenderScript rs) {
        // The .rs source and its bitcode are not in the repository: empty placeholder bitcode.
        super(rs, "border", new byte[0], new byte[0]);
    }

    public synchronized void setMask(Allocation v) {
        setVar(0, v);
    }

    public synchronized void setOverlay(Allocation v) {
        setVar(1, v);
    }

    public void apply(Allocation ain, Allocation aout) {
        forEach(0, ain, aout, null);
    }
}

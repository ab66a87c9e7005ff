package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Vignette pass over a width x height image.
 * Root kernel in slot 0; the setters fill the script's exported variables in slot order.
 */
public class VignetteEffect extends ScriptC
{

    public VignetteEffect(RenderScript rs) {
        // The .rs source and its bitcode are not in the repository: empty placeholder bitcode.
        super(rs, "vignette", new byte[0], new byte[0]);
    }

    public void apply(Allocation ain, Allocation aout, int width, int height) {
        setVar(0, width);
        setVar(1, height);
        forEach(0, ain, aout, null);
    }
}

package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Combines a blurred output with its unblurred input by strength.
 * Root kernel in slot 0; the setters fill the script's exported variables in slot order.
 */
public class BlurEffectScript extends ScriptC
{

    public BlurEffectScript(RenderScript rs) {
        // The .rs source and its bitcode are not in the repository: empty placeholder bitcode.
        super(rs, "blur_effect", new byte[0], new byte[0]);
    }

    public synchronized void setStrength(float v) {
        setVar(0, v);
    }

    public void apply(Allocation ain, Allocation aout) {
        forEach(0, ain, aout, null);
    }
}

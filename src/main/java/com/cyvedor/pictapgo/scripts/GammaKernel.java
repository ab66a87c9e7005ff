package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Gamma pass.
 * Root kernel in slot 0; the setters fill the script's exported variables in slot order.
 */
public class GammaKernel extends ScriptC
{

    public GammaKernel(RenderScript rs) {
        // The .rs source and its bitcode are not in the repository: empty placeholder bitcode.
        super(rs, "gamma", new byte[0], new byte[0]);
    }

    public synchronized void setGamma(float v) {
        setVar(0, v);
    }

    public void apply(Allocation ain, Allocation aout) {
        forEach(0, ain, aout, null);
    }
}

package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Brightening pass used by Lights On and Flare Up.
 * Root kernel in slot 0; the setters fill the script's exported variables in slot order.
 */
public class LightsOnKernel extends ScriptC
{

    public LightsOnKernel(RenderScript rs) {
        // The .rs source and its bitcode are not in the repository: empty placeholder bitcode.
        super(rs, "lights_on", new byte[0], new byte[0]);
    }

    public synchronized void setAmount(float v) {
        setVar(0, v);
    }

    public void apply(Allocation ain, Allocation aout) {
        forEach(0, ain, aout, null);
    }
}

package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Applies the light, contrast, color and warmth adjustments of a step.
 * Root kernel in slot 0; the setters fill the script's exported variables in slot order.
 */
public class AdjustScript extends ScriptC
{

    public AdjustScript(RenderScript rs) {
        // The .rs source and its bitcode are not in the repository: empty placeholder bitcode.
        super(rs, "adjust", new byte[0], new byte[0]);
    }

    public synchronized void setLight(float v) {
        setVar(0, v);
    }

    public synchronized void setContrast(float v) {
        setVar(1, v);
    }

    public synchronized void setColor(float v) {
        setVar(2, v);
    }

    public synchronized void setWarmth(float v) {
        setVar(3, v);
    }

    public void process(Allocation ain, Allocation aout) {
        forEach(0, ain, aout, null);
    }
}

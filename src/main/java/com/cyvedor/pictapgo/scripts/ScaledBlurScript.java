package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Scales a blurred w x h allocation up into a width x height one.
 * Root kernel in slot 0; the setters fill the script's exported variables in slot order.
 */
public class ScaledBlurScript extends ScriptC
{

    public ScaledBlurScript(RenderScript rs) {
        // The .rs source and its bitcode are not in the repository: empty placeholder bitcode.
        super(rs, "scaled_blur", new byte[0], new byte[0]);
    }

    /**
     * src is w x h and dst is width x height.
     */
    public void applyScaled(Allocation src, Allocation dst, int w, int h, int width, int height) {
        setVar(0, w);
        setVar(1, h);
        setVar(2, width);
        setVar(3, height);
        forEach(0, src, dst, null);
    }
}

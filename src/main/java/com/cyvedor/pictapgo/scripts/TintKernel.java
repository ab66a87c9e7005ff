package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.Float3;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Tints pixels toward a color by intensity.
 * Root kernel in slot 0; the setters fill the script's exported variables in slot order.
 */
public class TintKernel extends ScriptC
{

    public TintKernel(RenderScript rs) {
        // The .rs source and its bitcode are not in the repository: empty placeholder bitcode.
        super(rs, "tint", new byte[0], new byte[0]);
    }

    public synchronized void setColor(Float3 v) {
        // A float3 is padded to 16 bytes.
        FieldPacker fieldPacker = new FieldPacker(16);
        fieldPacker.addF32(v);
        setVar(0, fieldPacker);
    }

    public synchronized void setIntensity(float v) {
        setVar(1, v);
    }

    public void apply(Allocation ain, Allocation aout) {
        forEach(0, ain, aout, null);
    }
}

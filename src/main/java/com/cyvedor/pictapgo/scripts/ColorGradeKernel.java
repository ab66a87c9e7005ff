package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.Float4;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Color grading by color, lift, gamma and gain.
 * Root kernel in slot 0; the setters fill the script's exported variables in slot order.
 */
public class ColorGradeKernel extends ScriptC
{

    public ColorGradeKernel(RenderScript rs) {
        // The .rs source and its bitcode are not in the repository: empty placeholder bitcode.
        super(rs, "color_grade", new byte[0], new byte[0]);
    }

    public void setColor(Float4 v) {
        setFloat4(0, v);
    }

    public void setLift(Float4 v) {
        setFloat4(1, v);
    }

    public void setGamma(Float4 v) {
        setFloat4(2, v);
    }

    public void setGain(Float4 v) {
        setFloat4(3, v);
    }

    private synchronized void setFloat4(int slot, Float4 v) {
        // A float4 takes 16 bytes.
        FieldPacker fieldPacker = new FieldPacker(16);
        fieldPacker.addF32(v);
        setVar(slot, fieldPacker);
    }

    public void apply(Allocation ain, Allocation aout) {
        forEach(0, ain, aout, null);
    }
}

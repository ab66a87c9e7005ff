/*
 * Drives a compiled RenderScript kernel over U8_4 pixel allocations while keeping Java-side copies
 * of the script's parameters. The constructor loads 32- and 64-bit bitcode and sets default
 * values; the synchronized setters push center, ring width and radius to script variable slots 0,
 * 1 and 2 and update the copies; apply checks both allocations and then launches kernel 0 across
 * them.
 */
package com.cyvedor.pictapgo.scripts;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float4;
import android.renderscript.Int2;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class RadialGradientScript extends ScriptC
{
    private Int2 center = new Int2();
    private Element int2Element;
    private float radius;
    private Element floatElement;
    private Float4 startColor;
    private Element float4Element;
    private Float4 endColor;
    private Element pixelElement;
    private float ringWidth;

    /**
     * Defaults are a center at (150, 150), ring width 5, radius 100, opaque white start color and
     * opaque black end color; these are set only on the Java fields, since nothing here calls
     * setVar.
     */
    public RadialGradientScript(RenderScript rs) {
        super(rs, "radial_gradient", RadialGradientScriptInfo.getBitCode32(), RadialGradientScriptInfo.getBitCode64());
        this.center.x = 150;
        this.center.y = 150;
        this.int2Element = Element.I32_2(rs);
        this.ringWidth = 5.0f;
        this.floatElement = Element.F32(rs);
        this.radius = 100.0f;
        this.startColor = new Float4();
        this.startColor.x = 1.0f;
        this.startColor.y = 1.0f;
        this.startColor.z = 1.0f;
        this.startColor.w = 1.0f;
        this.float4Element = Element.F32_4(rs);
        this.endColor = new Float4();
        this.endColor.x = 0.0f;
        this.endColor.y = 0.0f;
        this.endColor.z = 0.0f;
        this.endColor.w = 1.0f;
        this.pixelElement = Element.U8_4(rs);
    }

    public synchronized void setCenter(Int2 v) {
        this.center = v;
        // An Int2 is two 32-bit ints, so 8 bytes hold it; the dimension array {1} marks a single
        // element for slot 0.
        FieldPacker fieldPacker = new FieldPacker(8);
        fieldPacker.addI32(v);
        setVar(0, fieldPacker, this.int2Element, new int[] { 1 });
    }

    public synchronized void setRingWidth(float v) {
        setVar(1, v);
        this.ringWidth = v;
    }

    public synchronized void setRadius(float r) {
        setVar(2, r);
        this.radius = r;
    }

    public void apply(Allocation ain, Allocation aout) {
        apply(ain, aout, null);
    }

    public void apply(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(this.pixelElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!aout.getType().getElement().isCompatible(this.pixelElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t0 = ain.getType();
        Type t1 = aout.getType();
        // Every shape property must match, so a 640x480 input with a 640x480 output, both without
        // faces or mipmaps, passes, while 640x480 against 480x640 throws.
        if (t0.getCount() != t1.getCount() || t0.getX() != t1.getX() || t0.getY() != t1.getY() || t0.getZ() != t1.getZ() || t0.hasFaces() != t1.hasFaces() || t0.hasMipmaps() != t1.hasMipmaps()) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }
        forEach(0, ain, aout, null, sc);
    }
}

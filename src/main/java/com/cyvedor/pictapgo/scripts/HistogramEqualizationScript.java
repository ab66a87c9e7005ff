/*
 * Wraps a compiled RenderScript script that is run over an input and an output allocation: a class
 * initializer records whether the process uses 64-bit pointers, the constructor loads 32- and
 * 64-bit bitcode under one script name, and equalize packs its arguments into a buffer sized by
 * that flag before calling a script function.
 */
package com.cyvedor.pictapgo.scripts;

import android.os.Build;
import android.os.Process;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import java.lang.reflect.Field;

public class HistogramEqualizationScript extends ScriptC
{

    private static boolean is64Bit;

    private Element intElement;
    private Element floatElement;

    // The pointer size decides how large the packed invoke arguments are.
    // Before API 23 it is only reachable through a hidden RenderScript field.
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            HistogramEqualizationScript.is64Bit = Process.is64Bit();
        } else {
            int pointerSize;

            try {
                Field pointerSizeField = RenderScript.class.getDeclaredField("sPointerSize");
                pointerSizeField.setAccessible(true);
                pointerSize = pointerSizeField.getInt(null);
            } catch (Throwable throwable) {
                // Any failure, including a missing or inaccessible field, leaves the size at 0,
                // which the comparison below treats as not 64-bit.
                pointerSize = 0;
            }

            HistogramEqualizationScript.is64Bit = (pointerSize == 8);
        }
    }

    public HistogramEqualizationScript(RenderScript rs) {
        super(rs, "histogram_equalization", HistogramScriptInfo.getBitCode32(), HistogramScriptInfo.getBitCode64());
        this.intElement = Element.I32(rs);
        this.floatElement = Element.F32(rs);
    }

    public void equalize(Allocation input, Allocation output, int width, int height) {
        FieldPacker packer = new FieldPacker(HistogramEqualizationScript.is64Bit ? 72 : 16);
        packer.addObj(input);
        packer.addObj(output);
        packer.addI32(width);
        packer.addI32(height);

        // Function slot 3 receives the packed fields in the order added (input, output, width,
        // height); reordering the add calls changes which bytes the script reads as each argument.
        invoke(3, packer);
    }

}

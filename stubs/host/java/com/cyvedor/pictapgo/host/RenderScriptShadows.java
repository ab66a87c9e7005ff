// Stand-in for the RenderScript runtime (android.renderscript) under Robolectric, as shadows.
// Robolectric turns RenderScript's native calls into no-ops, so allocations never hold pixels. These
// shadows keep each allocation's cells in Java (sized from its Type; every allocation the app makes
// is 4-byte RGBA, kept here as ARGB ints), move them on copyFrom/copyTo, and make every intrinsic and
// ScriptC kernel pass its input through to its output (resampled when the sizes differ). No effect
// is rendered: the renderer is not rebuilt. ScriptC scripts construct without bitcode. Registered in
// src/test/resources/robolectric.properties (shadows=...).
package com.cyvedor.pictapgo.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.BaseObj;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

public final class RenderScriptShadows {
    private RenderScriptShadows() {}

    /** An allocation holds one ARGB int per cell. */
    @Implements(Allocation.class)
    public static class ShadowAllocation {
        @RealObject Allocation real;
        private int[] cells;

        int[] cells() {
            if (cells == null) cells = new int[real.getType().getCount()];
            return cells;
        }

        int width() {
            return real.getType().getX();
        }

        int height() {
            return real.getType().getCount() / width();
        }

        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
            Allocation allocation = reflector(AllocationReflector.class).createFromBitmap(rs, b, mips, usage);
            allocation.copyFrom(b);
            return allocation;
        }

        @Implementation
        protected void copyFrom(Bitmap b) {
            b.getPixels(cells(), 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        }

        /** RGBA bytes, four per cell (the app's 3D lookup tables). */
        @Implementation
        protected void copyFrom(byte[] d) {
            int[] own = cells();
            for (int i = 0; i < own.length; i++) {
                own[i] = (d[4 * i + 3] & 0xff) << 24 | (d[4 * i] & 0xff) << 16 | (d[4 * i + 1] & 0xff) << 8 | d[4 * i + 2] & 0xff;
            }
        }

        @Implementation
        protected void copyTo(Bitmap b) {
            int w = b.getWidth(), h = b.getHeight();
            if (b.isMutable()) {
                b.setPixels(cells(), 0, w, 0, 0, w, h);
                return;
            }
            // RenderScript also writes into immutable bitmaps: go through a mutable twin's raw pixels.
            Bitmap twin = Bitmap.createBitmap(w, h, b.getConfig());
            twin.setPixels(cells(), 0, w, 0, 0, w, h);
            ByteBuffer raw = ByteBuffer.allocate(twin.getByteCount());
            twin.copyPixelsToBuffer(raw);
            raw.rewind();
            b.copyPixelsFromBuffer(raw);
            twin.recycle();
        }
    }

    static ShadowAllocation shadow(Allocation a) {
        return (ShadowAllocation) Shadow.extract(a);
    }

    /** Copies the input's cells to the output, resampled when the sizes differ. */
    static void pass(Allocation in, Allocation out) {
        ShadowAllocation src = shadow(in), dst = shadow(out);
        int[] cells = resample(src.cells(), src.width(), src.height(), dst.width(), dst.height());
        System.arraycopy(cells, 0, dst.cells(), 0, cells.length);
    }

    /** Bilinear resampling of ARGB pixels (the same array when the sizes match). */
    static int[] resample(int[] px, int w, int h, int nw, int nh) {
        if (w == nw && h == nh) return px;
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            float fy = Math.max(0f, Math.min(h - 1, (y + 0.5f) * h / nh - 0.5f));
            int y0 = (int) fy, y1 = Math.min(h - 1, y0 + 1);
            float ty = fy - y0;
            for (int x = 0; x < nw; x++) {
                float fx = Math.max(0f, Math.min(w - 1, (x + 0.5f) * w / nw - 0.5f));
                int x0 = (int) fx, x1 = Math.min(w - 1, x0 + 1);
                float tx = fx - x0;
                int c = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    float top = lerp(px[y0 * w + x0] >>> shift & 0xff, px[y0 * w + x1] >>> shift & 0xff, tx);
                    float bottom = lerp(px[y1 * w + x0] >>> shift & 0xff, px[y1 * w + x1] >>> shift & 0xff, tx);
                    c |= Math.round(lerp(top, bottom, ty)) << shift;
                }
                out[y * nw + x] = c;
            }
        }
        return out;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Every script (intrinsics and ScriptC kernels): a kernel copies its input to its output. The
     * input is the allocation passed to forEach, else the allocation last bound with setVar (as
     * setInput does). invoke copies the first allocation packed into its FieldPacker to the second.
     */
    @Implements(Script.class)
    public static class ShadowScript {
        private Allocation bound;

        @Implementation
        protected void setVar(int index, BaseObj o) {
            if (o instanceof Allocation) bound = (Allocation) o;
        }

        /** Every forEach of the app's scripts and of the intrinsics ends here. */
        @Implementation
        protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, Script.LaunchOptions sc) {
            pass(ain != null ? ain : bound, aout);
        }

        @Implementation
        protected void invoke(int slot, FieldPacker v) {
            List<Allocation> packed = ((ShadowFieldPacker) Shadow.extract(v)).allocations;
            pass(packed.get(0), packed.get(1));
        }
    }

    /** ScriptC(rs, name, bitcode32, bitcode64) constructs without loading any bitcode (it may be empty). */
    @Implements(ScriptC.class)
    public static class ShadowScriptC extends ShadowScript {
        @RealObject ScriptC real;

        @Implementation
        protected void __constructor__(RenderScript rs, String resName, byte[] bitcode32, byte[] bitcode64) {
            ReflectionHelpers.callInstanceMethod(BaseObj.class, real, "setID", ClassParameter.from(long.class, 1L));
        }
    }

    /** Remembers the allocations packed with addObj, so that invoke can find its input and output. */
    @Implements(FieldPacker.class)
    public static class ShadowFieldPacker {
        final List<Allocation> allocations = new ArrayList<>();

        @Implementation
        protected void addObj(BaseObj obj) {
            allocations.add((Allocation) obj);
        }
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage);
    }
}

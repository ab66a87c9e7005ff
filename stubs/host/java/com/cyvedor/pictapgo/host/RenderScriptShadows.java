// Stand-in for the RenderScript runtime (android.renderscript) under Robolectric, as shadows.
// Robolectric turns RenderScript's native calls into no-ops, so allocations never hold pixels. These
// shadows keep each allocation's data in Java (sized from its Type), move it on copyFrom/copyTo, and
// make every intrinsic and ScriptC kernel pass its input through to its output (resampled when the
// sizes differ). No effect is rendered: the renderer is not rebuilt. ScriptC scripts construct
// without bitcode. Registered in src/test/resources/robolectric.properties (shadows=...).
package com.cyvedor.pictapgo.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.BaseObj;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /** An allocation holds its cells as little-endian bytes in the layout of its element. */
    @Implements(Allocation.class)
    public static class ShadowAllocation {
        @RealObject Allocation real;
        private byte[] data;

        byte[] data() {
            int size = real.getType().getCount() * real.getElement().getBytesSize();
            if (data == null || data.length != size) data = new byte[size];
            return data;
        }

        ByteBuffer buffer() {
            return ByteBuffer.wrap(data()).order(ByteOrder.LITTLE_ENDIAN);
        }

        int width() {
            return Math.max(1, real.getType().getX());
        }

        int height() {
            return Math.max(1, real.getType().getCount() / width());
        }

        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
            Allocation allocation = reflector(AllocationReflector.class).createFromBitmap(rs, b, mips, usage);
            allocation.copyFrom(b);
            return allocation;
        }

        @Implementation
        protected void copyFrom(Bitmap b) {
            checkSize(b);
            int[] pixels = new int[b.getWidth() * b.getHeight()];
            b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            fromArgb(pixels);
        }

        @Implementation
        protected void copyTo(Bitmap b) {
            checkSize(b);
            int w = b.getWidth(), h = b.getHeight();
            if (b.isMutable()) {
                b.setPixels(toArgb(), 0, w, 0, 0, w, h);
                return;
            }
            // RenderScript also writes into immutable bitmaps: go through a mutable twin's raw pixels.
            Bitmap twin = Bitmap.createBitmap(w, h, b.getConfig());
            twin.setPixels(toArgb(), 0, w, 0, 0, w, h);
            ByteBuffer raw = ByteBuffer.allocate(twin.getByteCount());
            twin.copyPixelsToBuffer(raw);
            raw.rewind();
            b.copyPixelsFromBuffer(raw);
            twin.recycle();
        }

        private void checkSize(Bitmap b) {
            if (b.getWidth() != width() || b.getHeight() != height()) {
                throw new RSIllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
            }
        }

        @Implementation
        protected void copyFrom(Allocation a) {
            pass(a, real);
        }

        @Implementation
        protected void copyFrom(byte[] d) {
            byte[] own = data();
            System.arraycopy(d, 0, own, 0, Math.min(d.length, own.length));
        }

        @Implementation
        protected void copyFrom(short[] d) {
            buffer().asShortBuffer().put(d, 0, Math.min(d.length, data().length / 2));
        }

        @Implementation
        protected void copyFrom(int[] d) {
            buffer().asIntBuffer().put(d, 0, Math.min(d.length, data().length / 4));
        }

        @Implementation
        protected void copyFrom(float[] d) {
            buffer().asFloatBuffer().put(d, 0, Math.min(d.length, data().length / 4));
        }

        @Implementation
        protected void copyFrom(Object array) {
            if (array instanceof byte[]) copyFrom((byte[]) array);
            else if (array instanceof short[]) copyFrom((short[]) array);
            else if (array instanceof int[]) copyFrom((int[]) array);
            else if (array instanceof float[]) copyFrom((float[]) array);
            else throw new RSIllegalArgumentException("Unsupported array type " + array);
        }

        @Implementation
        protected void copyTo(byte[] d) {
            byte[] own = data();
            System.arraycopy(own, 0, d, 0, Math.min(d.length, own.length));
        }

        @Implementation
        protected void copyTo(short[] d) {
            buffer().asShortBuffer().get(d, 0, Math.min(d.length, data().length / 2));
        }

        @Implementation
        protected void copyTo(int[] d) {
            buffer().asIntBuffer().get(d, 0, Math.min(d.length, data().length / 4));
        }

        @Implementation
        protected void copyTo(float[] d) {
            buffer().asFloatBuffer().get(d, 0, Math.min(d.length, data().length / 4));
        }

        @Implementation
        protected void copyTo(Object array) {
            if (array instanceof byte[]) copyTo((byte[]) array);
            else if (array instanceof short[]) copyTo((short[]) array);
            else if (array instanceof int[]) copyTo((int[]) array);
            else if (array instanceof float[]) copyTo((float[]) array);
            else throw new RSIllegalArgumentException("Unsupported array type " + array);
        }

        /** Every cell as an ARGB colour. */
        int[] toArgb() {
            Element e = real.getElement();
            int size = e.getBytesSize();
            ByteBuffer buf = buffer();
            int[] out = new int[data().length / size];
            for (int i = 0; i < out.length; i++) out[i] = readCell(e, buf, i * size);
            return out;
        }

        void fromArgb(int[] pixels) {
            Element e = real.getElement();
            int size = e.getBytesSize();
            ByteBuffer buf = buffer();
            int n = Math.min(pixels.length, data().length / size);
            for (int i = 0; i < n; i++) writeCell(e, buf, i * size, pixels[i]);
        }
    }

    // Cells of U8_4/RGBA_8888 are R,G,B,A bytes; F32_4 are R,G,B,A floats in 0..1; single-channel
    // kinds hold the grey level (alpha for A_8); 32-bit integer kinds hold the ARGB int itself.
    static int readCell(Element e, ByteBuffer b, int at) {
        int vec = e.getVectorSize();
        switch (e.getDataType()) {
            case UNSIGNED_8:
            case SIGNED_8:
                if (vec == 1) {
                    int v = b.get(at) & 0xff;
                    return e.getDataKind() == Element.DataKind.PIXEL_A ? v << 24 : argb(255, v, v, v);
                }
                return argb(vec == 4 ? b.get(at + 3) & 0xff : 255, b.get(at) & 0xff, b.get(at + 1) & 0xff,
                        vec >= 3 ? b.get(at + 2) & 0xff : 0);
            case UNSIGNED_5_6_5: {
                int v = b.getShort(at) & 0xffff;
                int r = (v >> 11) & 31, g = (v >> 5) & 63, bl = v & 31;
                return argb(255, (r << 3) | (r >> 2), (g << 2) | (g >> 4), (bl << 3) | (bl >> 2));
            }
            case FLOAT_32:
                if (vec == 1) {
                    int v = unit(b.getFloat(at));
                    return argb(255, v, v, v);
                }
                return argb(vec == 4 ? unit(b.getFloat(at + 12)) : 255, unit(b.getFloat(at)), unit(b.getFloat(at + 4)),
                        vec >= 3 ? unit(b.getFloat(at + 8)) : 0);
            default:
                if (e.getBytesSize() >= 4) return b.getInt(at);
                return e.getBytesSize() == 2 ? b.getShort(at) : b.get(at);
        }
    }

    static void writeCell(Element e, ByteBuffer b, int at, int c) {
        int a = c >>> 24, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
        int vec = e.getVectorSize();
        switch (e.getDataType()) {
            case UNSIGNED_8:
            case SIGNED_8:
                if (vec == 1) {
                    b.put(at, (byte) (e.getDataKind() == Element.DataKind.PIXEL_A ? a : grey(r, g, bl)));
                    return;
                }
                b.put(at, (byte) r).put(at + 1, (byte) g);
                if (vec >= 3) b.put(at + 2, (byte) bl);
                if (vec == 4) b.put(at + 3, (byte) a);
                return;
            case UNSIGNED_5_6_5:
                b.putShort(at, (short) (((r >> 3) << 11) | ((g >> 2) << 5) | (bl >> 3)));
                return;
            case FLOAT_32:
                if (vec == 1) {
                    b.putFloat(at, grey(r, g, bl) / 255f);
                    return;
                }
                b.putFloat(at, r / 255f).putFloat(at + 4, g / 255f);
                if (vec >= 3) b.putFloat(at + 8, bl / 255f);
                if (vec == 4) b.putFloat(at + 12, a / 255f);
                return;
            default:
                if (e.getBytesSize() >= 4) b.putInt(at, c);
                else if (e.getBytesSize() == 2) b.putShort(at, (short) c);
                else b.put(at, (byte) c);
        }
    }

    private static int argb(int a, int r, int g, int b) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int unit(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    private static int grey(int r, int g, int b) {
        return (r * 299 + g * 587 + b * 114 + 500) / 1000;
    }

    static ShadowAllocation shadow(Allocation a) {
        return (ShadowAllocation) Shadow.extract(a);
    }

    /** Copies the input's pixels to the output: byte for byte when the layouts match, else resampled. */
    static void pass(Allocation in, Allocation out) {
        if (in == null || out == null || in == out) return;
        ShadowAllocation src = shadow(in), dst = shadow(out);
        byte[] from = src.data(), to = dst.data();
        if (from.length == to.length && src.width() == dst.width()
                && in.getElement().getBytesSize() == out.getElement().getBytesSize()) {
            System.arraycopy(from, 0, to, 0, to.length);
            return;
        }
        dst.fromArgb(resample(src.toArgb(), src.width(), src.height(), dst.width(), dst.height()));
    }

    /** Bilinear resampling of ARGB pixels (a plain copy when the sizes match). */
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
     * setInput does); with neither, the output stays as it is. invoke copies the first allocation
     * packed into its FieldPacker to the last one.
     */
    @Implements(Script.class)
    public static class ShadowScript {
        private final Map<Integer, BaseObj> bound = new LinkedHashMap<>();

        @Implementation
        protected void setVar(int index, BaseObj o) {
            bound.remove(index);
            if (o != null) bound.put(index, o);
        }

        @Implementation
        protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v) {
            run(ain, aout);
        }

        @Implementation
        protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, Script.LaunchOptions sc) {
            run(ain, aout);
        }

        @Implementation
        protected void forEach(int slot, Allocation[] ains, Allocation aout, FieldPacker v) {
            run(ains == null || ains.length == 0 ? null : ains[0], aout);
        }

        @Implementation
        protected void forEach(int slot, Allocation[] ains, Allocation aout, FieldPacker v, Script.LaunchOptions sc) {
            run(ains == null || ains.length == 0 ? null : ains[0], aout);
        }

        @Implementation
        protected void invoke(int slot) {}

        @Implementation
        protected void invoke(int slot, FieldPacker v) {
            List<Allocation> packed = v == null ? null : ((ShadowFieldPacker) Shadow.extract(v)).allocations;
            if (packed != null && packed.size() >= 2) pass(packed.get(0), packed.get(packed.size() - 1));
        }

        private void run(Allocation ain, Allocation aout) {
            if (ain == null) {
                for (BaseObj o : bound.values()) {
                    if (o instanceof Allocation && o != aout) ain = (Allocation) o;
                }
            }
            pass(ain, aout);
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
        @RealObject FieldPacker real;
        final List<Allocation> allocations = new ArrayList<>();

        @Implementation
        protected void addObj(BaseObj obj) {
            if (obj instanceof Allocation) allocations.add((Allocation) obj);
            reflector(FieldPackerReflector.class, real).addObj(obj);
        }
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage);
    }

    @ForType(FieldPacker.class)
    interface FieldPackerReflector {
        @Direct
        void addObj(BaseObj obj);
    }
}

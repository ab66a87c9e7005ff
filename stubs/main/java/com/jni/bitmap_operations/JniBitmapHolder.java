// Stand-in for JniBitmapOperations' com.jni.bitmap_operations.JniBitmapHolder (not served by any
// registry here, and its pixels live in a native library that does not load on the JVM). This
// holder keeps its copy of the stored bitmap in Java: storeBitmap copies the pixels in (the caller may
// recycle its bitmap afterwards), getBitmap hands out a new copy on each call, getBitmapAndFree hands
// over the held bitmap and empties the holder, freeBitmap empties it. An empty holder returns null.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {

    private Bitmap stored;

    public JniBitmapHolder() {
    }

    /** Keeps a copy of the bitmap's pixels (as ARGB_8888), replacing and freeing any held one. */
    public synchronized void storeBitmap(Bitmap bitmap) {
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        freeBitmap();
        stored = copy;
    }

    /** A new mutable copy of the held bitmap, or null when the holder is empty. */
    public synchronized Bitmap getBitmap() {
        if (stored == null) {
            return null;
        }
        return stored.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** The held bitmap itself (mutable), or null when empty; the holder is empty afterwards. */
    public synchronized Bitmap getBitmapAndFree() {
        Bitmap bitmap = stored;
        stored = null;
        return bitmap;
    }

    /** Frees the held bitmap; the holder is empty afterwards. */
    public synchronized void freeBitmap() {
        if (stored != null) {
            stored.recycle();
            stored = null;
        }
    }
}

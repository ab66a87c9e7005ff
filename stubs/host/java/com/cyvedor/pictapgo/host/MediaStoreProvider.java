// Stand-in for the device's MediaStore image index (content provider authority "media").
// Robolectric has no media provider, so gallery queries find nothing and inserts fail. This small
// provider keeps image rows for real files in an in-memory SQLite table (the MediaStore.Images
// columns the app uses), answers query/insert/update/delete/getType, and opens a row's file for
// content://media/external/images/media/<id>. install() registers it in the running Robolectric
// app; install(folder) also adds a row for every image file under a folder.
package com.cyvedor.pictapgo.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private static MediaStoreProvider installed;
    private SQLiteDatabase db;

    /**
     * Registers a new, empty provider for authority "media" in the running app and returns it.
     * Robolectric forgets registered providers after each test, so each test installs its own.
     */
    public static MediaStoreProvider install() {
        if (installed != null) installed.db.close();
        installed = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return installed;
    }

    /**
     * Registers the provider and inserts a row for every image file under folder (subfolders become
     * albums), oldest modified first. Returns the uris of the new rows in that order.
     */
    public static List<Uri> install(File folder) {
        install();
        List<File> files = new ArrayList<>();
        collectImages(folder, files);
        Collections.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        List<Uri> uris = new ArrayList<>();
        for (File file : files) {
            ContentValues values = new ContentValues();
            values.put(ImageColumns.DATA, file.getAbsolutePath());
            uris.add(RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        }
        return uris;
    }

    private static void collectImages(File folder, List<File> out) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collectImages(child, out);
            else if (mimeType(child.getName()) != null) out.add(child);
        }
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".bmp")) return "image/bmp";
        return null;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // _id, _data, _display_name, title, mime_type, _size, width, height, orientation, bucket_id,
        // bucket_display_name, datetaken (ms), date_added and date_modified (s), as MediaStore names them.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + ImageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ImageColumns.DATA + " TEXT, "
                + ImageColumns.DISPLAY_NAME + " TEXT, "
                + ImageColumns.TITLE + " TEXT, "
                + ImageColumns.MIME_TYPE + " TEXT, "
                + ImageColumns.SIZE + " INTEGER, "
                + ImageColumns.WIDTH + " INTEGER, "
                + ImageColumns.HEIGHT + " INTEGER, "
                + ImageColumns.ORIENTATION + " INTEGER, "
                + ImageColumns.BUCKET_ID + " INTEGER, "
                + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT, "
                + ImageColumns.DATE_TAKEN + " INTEGER, "
                + ImageColumns.DATE_ADDED + " INTEGER, "
                + ImageColumns.DATE_MODIFIED + " INTEGER)");
        return true;
    }

    /** The row id when the uri names one row (…/images/media/<id>), else -1. */
    private static long rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    /** Adds "_id = ?" for a row uri to the caller's selection and arguments. */
    private static String where(Uri uri, String selection) {
        if (rowId(uri) < 0) return selection;
        String byId = ImageColumns._ID + " = ?";
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        long id = rowId(uri);
        if (id < 0) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = Long.toString(id);
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 1, n);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        // The selection is put into the SQL as given (wrapped in brackets, as the platform does).
        Cursor cursor = builder.query(db, projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        ContentValues values = new ContentValues(initial);
        String path = values.getAsString(ImageColumns.DATA);
        if (path != null) {
            File file = new File(path);
            File parent = file.getAbsoluteFile().getParentFile();
            long now = System.currentTimeMillis();
            String name = file.getName();
            putIfAbsent(values, ImageColumns.DISPLAY_NAME, name);
            putIfAbsent(values, ImageColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            putIfAbsent(values, ImageColumns.MIME_TYPE, mimeType(name));
            if (parent != null) {
                // As Android does: the bucket id is the hash of the folder's lower-cased path.
                String folder = parent.getAbsolutePath();
                putIfAbsent(values, ImageColumns.BUCKET_ID, folder.toLowerCase(Locale.ROOT).hashCode());
                putIfAbsent(values, ImageColumns.BUCKET_DISPLAY_NAME, parent.getName());
            }
            long modified = file.exists() ? file.lastModified() : now;
            putIfAbsent(values, ImageColumns.DATE_TAKEN, modified);
            putIfAbsent(values, ImageColumns.DATE_ADDED, now / 1000);
            putIfAbsent(values, ImageColumns.DATE_MODIFIED, modified / 1000);
            putIfAbsent(values, ImageColumns.ORIENTATION, 0);
            if (file.exists()) {
                putIfAbsent(values, ImageColumns.SIZE, file.length());
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // decodeStream on our own stream: decodeFile's close needs java.io opened to Robolectric.
                try (FileInputStream in = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                } catch (IOException e) {
                    bounds.outWidth = -1;
                }
                if (bounds.outWidth > 0) {
                    putIfAbsent(values, ImageColumns.WIDTH, bounds.outWidth);
                    putIfAbsent(values, ImageColumns.HEIGHT, bounds.outHeight);
                }
            }
        }
        long id = db.insert(TABLE, null, values);
        if (id < 0) return null;
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    private static void putIfAbsent(ContentValues values, String key, Object value) {
        if (values.containsKey(key) || value == null) return;
        if (value instanceof Integer) values.put(key, (Integer) value);
        else if (value instanceof Long) values.put(key, (Long) value);
        else values.put(key, value.toString());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        if (rowId(uri) < 0) return "vnd.android.cursor.dir/image";
        try (Cursor c = query(uri, new String[] {ImageColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = query(uri, new String[] {ImageColumns.DATA}, null, null, null)) {
            if (rowId(uri) >= 0 && c.moveToFirst()) path = c.getString(0);
        }
        if (path == null) throw new FileNotFoundException("No image row for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}

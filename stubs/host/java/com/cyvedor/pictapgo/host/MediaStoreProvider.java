// Stand-in for the device's MediaStore image index (content provider authority "media").
// Robolectric has no media provider, so gallery queries find nothing and inserts fail. This small
// provider keeps image rows for real files in an in-memory SQLite table (the MediaStore.Images
// columns the app reads and writes) and answers query, insert and delete on
// content://media/external/images/media. install() registers it in the running Robolectric app;
// install(folder) also adds a row for every image file under a folder.
package com.cyvedor.pictapgo.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteDatabase db;

    /**
     * Registers a new, empty provider for authority "media" in the running app. Robolectric forgets
     * registered providers after each test, so each test installs its own.
     */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Registers the provider and inserts a row for every image file under folder (subfolders become
     * albums), oldest modified first.
     */
    public static void install(File folder) {
        install();
        List<File> files = new ArrayList<>();
        collectImages(folder, files);
        Collections.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : files) {
            ContentValues values = new ContentValues();
            values.put(ImageColumns.DATA, file.getAbsolutePath());
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    private static void collectImages(File folder, List<File> out) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collectImages(child, out);
            else if (isImage(child.getName())) out.add(child);
        }
    }

    private static boolean isImage(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null && type.startsWith("image/");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // _id, _data, mime_type, bucket_id, bucket_display_name and datetaken (ms), as MediaStore
        // names them.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + ImageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ImageColumns.DATA + " TEXT, "
                + ImageColumns.MIME_TYPE + " TEXT, "
                + ImageColumns.BUCKET_ID + " INTEGER, "
                + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT, "
                + ImageColumns.DATE_TAKEN + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Fills in the file's album (bucket) and, unless given, its date taken (the file's time). */
    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        ContentValues values = new ContentValues(initial);
        File file = new File(values.getAsString(ImageColumns.DATA));
        File parent = file.getAbsoluteFile().getParentFile();
        // As Android does: the bucket id is the hash of the folder's lower-cased path.
        values.put(ImageColumns.BUCKET_ID, parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        values.put(ImageColumns.BUCKET_DISPLAY_NAME, parent.getName());
        if (!values.containsKey(ImageColumns.DATE_TAKEN)) {
            values.put(ImageColumns.DATE_TAKEN, file.lastModified());
        }
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    /** Not asked by the app. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** Not asked by the app. */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}

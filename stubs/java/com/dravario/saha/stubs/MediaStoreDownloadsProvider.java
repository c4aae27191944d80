/*
 * Stub that keeps Downloads rows in memory by id, each backed by a file under the public folder
 * its relative path names.
 */
package com.dravario.saha.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Android's MediaStore Downloads provider (Robolectric's fake one deletes only by item
 * URI). Each row is a file under the public folder its relative path names; rows are found by id or
 * by a "column=?" selection.
 */
public class MediaStoreDownloadsProvider extends ContentProvider {
    private static final String[] COLUMNS = {
        MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE,
        MediaStore.Downloads.RELATIVE_PATH, MediaStore.Downloads.IS_PENDING,
    };

    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Downloads._ID, nextId);
        rows.put(nextId, row);
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, nextId++);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        File file = file(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> found = find(uri, selection, args);
        for (ContentValues row : found) row.putAll(values);
        return found.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> found = find(uri, selection, args);
        for (ContentValues row : found) {
            file(row).delete();
            rows.remove(row.getAsLong(MediaStore.Downloads._ID));
        }
        return found.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The real provider honors projection and sortOrder; this stub ignores both, returning the
        // five fixed columns in id order.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : find(uri, selection, args)) {
            Object[] values = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) values[i] = row.get(COLUMNS[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.Downloads.MIME_TYPE);
    }

    private static File file(ContentValues row) {
        return new File(Environment.getExternalStoragePublicDirectory(
                row.getAsString(MediaStore.Downloads.RELATIVE_PATH)), row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    }

    /** Rows of an item URI, or of the collection that match a "column=?" selection. */
    private List<ContentValues> find(Uri uri, String selection, String[] args) {
        List<ContentValues> found = new ArrayList<>();
        boolean item = !uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        for (ContentValues row : rows.values()) {
            if (item && ContentUris.parseId(uri) != row.getAsLong(MediaStore.Downloads._ID)) continue;
            // Only one "column=?" clause compared as text with args[0] works here, unlike the real
            // provider's SQL selections.
            if (selection != null && !String.valueOf(row.get(selection.replace("=?", "").trim())).equals(args[0])) continue;
            found.add(row);
        }
        return found;
    }
}

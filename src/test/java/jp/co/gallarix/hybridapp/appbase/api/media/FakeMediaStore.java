/*
 * Serves as the media content provider in the tests. insert appends a copy of the values and
 * returns the URI with the row's list index as its id, and update and query find the row by that
 * same id. openFile opens a cache file named after the URI's last segment. Tests register it under
 * the media authority and then read the rows and files directly to check what was written.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's side of the "media" content provider for the tests: rows with their values, each
 * with a file under the cache folder.
 */
public final class FakeMediaStore extends ContentProvider {
    /**
     * The index in this list is the id in returned URIs; delete removes nothing, so ids stay
     * valid.
     */
    public final List<ContentValues> rows = new ArrayList<>();

    /**
     * Only the last path segment names the file, so any two URIs ending in the same id share one
     * file.
     */
    public File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later changes by the caller do not reach the stored row; the
        // first insert gets id 0.
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Merges the values into the row whose index is the URI's trailing id.
        rows.get((int) ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Answers only the MIME type column of that row, whatever projection, selection or order
        // is asked for.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.MIME_TYPE});
        cursor.addRow(new Object[] {rows.get((int) ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE)});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string is parsed, so a caller asking to write gets a writable descriptor on the
        // cache file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

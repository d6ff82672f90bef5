/*
 * Serves files to other apps through content URIs under one authority, and only for three URI
 * shapes. A single segment names a PDF in files/exports; camera/<name> names a capture JPEG in
 * cache/camera; settings/<name> is passed to SettingsBackup.resolve for files/settings-backups.
 * Every access goes through resolve, and only camera files can be opened for writing.
 */
package de.elnovia.kostenrechner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PdfProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private File resolve(Uri uri) throws FileNotFoundException {
        if (!"de.elnovia.kostenrechner.pdf".equals(uri.getAuthority())) throw new FileNotFoundException();
        String name = uri.getLastPathSegment();
        // A camera file must already exist, so writers can only overwrite an existing capture, not
        // create one.
        if (uri.getPathSegments().size() == 2 && "camera".equals(uri.getPathSegments().get(0))
                && name != null && name.matches("capture-[a-zA-Z0-9_-]+\\.jpg")) {
            File file = new File(new File(getContext().getCacheDir(), "camera"), name);
            if (file.isFile()) return file;
            throw new FileNotFoundException();
        }
        if (uri.getPathSegments().size() == 2 && "settings".equals(uri.getPathSegments().get(0))) {
            try {
                return SettingsBackup.resolve(new File(getContext().getFilesDir(), "settings-backups"), name);
            } catch (IOException error) { throw new FileNotFoundException(error.getMessage()); }
        }
        if (uri.getPathSegments().size() != 1) throw new FileNotFoundException();
        if (name == null || !name.matches("[a-zA-Z0-9_-]+\\.pdf")) throw new FileNotFoundException();
        try {
            // Both paths are made canonical so that the parent comparison below also catches names
            // that resolve outside exports.
            File root = new File(getContext().getFilesDir(), "exports").getCanonicalFile();
            File file = new File(root, name).getCanonicalFile();
            if (root.equals(file.getParentFile()) && file.isFile()) return file;
        } catch (IOException ignored) {}
        throw new FileNotFoundException();
    }

    @Override public String getType(Uri uri) {
        // This does not check the URI; any two-segment path other than camera is reported as JSON,
        // and anything else as PDF.
        return uri.getPathSegments().size() == 2
                ? ("camera".equals(uri.getPathSegments().get(0)) ? "image/jpeg" : "application/json")
                : "application/pdf";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        int modeFlag;
        if ("r".equals(mode)) {
            file = resolve(uri);
            modeFlag = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if (uri.getPathSegments().size() == 2 && "camera".equals(uri.getPathSegments().get(0))
                && ("w".equals(mode) || "rw".equals(mode) || "rwt".equals(mode))) {
            file = resolve(uri);
            // Every accepted write mode opens the file read-write and truncated, even plain w.
            modeFlag = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
        } else throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file, modeFlag);
    }
    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
        try {
            File file = resolve(uri);
            // With no projection, the cursor holds display name and size; any other requested
            // column stays null in the row.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String sel, String[] args) { throw new UnsupportedOperationException(); }
}

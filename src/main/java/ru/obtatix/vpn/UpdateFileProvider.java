package ru.obtatix.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    /**
     * Needs no setup, because each call resolves the file from the context.
     */
    @Override public boolean onCreate() { return true; }

    private void check(Uri uri) {
        // Any other path, any query or fragment, or a different authority throws
        // IllegalArgumentException.
        if (!"/apk".equals(uri.getPath()) || uri.getQuery() != null || uri.getFragment() != null
                || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority()))
            throw new IllegalArgumentException();
    }

    @Override public String getType(Uri uri) {
        check(uri);
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        check(uri);
        // Only the exact mode "r" is accepted; "w" or "rw" get FileNotFoundException.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(
                new File(getContext().getFilesDir(), "verified-update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] arguments, String order) {
        check(uri);
        // Ignores projection, selection and order and always returns one row; File.length gives 0
        // if the file does not exist.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{"OBTATIX-VPN.apk",
                new File(getContext().getFilesDir(), "verified-update.apk").length()});
        return cursor;
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}

/*
 * The host's picture gallery (start command and tests): stands in for the phone's media store and
 * its document picker, which are not here. add() puts a file in the gallery and gives the
 * document link the picker hands back; the media table answers its path.
 */
package com.jalsano.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class HostGallery extends ContentProvider {
    private static final List<String> PATHS = new ArrayList<>();

    /** Installs the gallery as the media store of this run. */
    public static void install() {
        PATHS.clear();
        Robolectric.setupContentProvider(HostGallery.class, "media");
    }

    /** Adds a picture file; returns the document link a picker would give for it. */
    public static Uri add(Context context, final String path) {
        PATHS.add(path);
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + PATHS.size());
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(document, () -> {
            try {
                return new FileInputStream(path);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return document;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        int id = Integer.parseInt(args[0]);
        if (id >= 1 && id <= PATHS.size()) {
            cursor.addRow(new Object[]{PATHS.get(id - 1)});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

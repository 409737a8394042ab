/*
 * Stand-in for the look image files the companion app (package com.galteria.bluetoothancs, another
 * program on the watch) installs and shares: serves the placeholder images under stubs/looks/<mode>/
 * as content://com.galteria.provider.Images/<mode>/<name>, with their MIME type. Every look shares
 * the same placeholders; Day and Night differ in colour.
 */
package com.galteria.bluetoothancs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.galteria.provider.Images";
    private static final File IMAGES = new File("stubs/looks");

    public static Uri uriFor(String mode, String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(mode).appendPath(name).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return file(uri).isFile() ? "image/png" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static File file(Uri uri) {
        return new File(IMAGES, uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

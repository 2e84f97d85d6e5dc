/*
 * Stands in for Android's external-storage documents provider (com.android.externalstorage.documents),
 * which the device hosts: it serves the real files under shared storage, as document ids primary:<relative path>,
 * for the calls that the plug-in makes (a folder's children, reading and deleting a document).
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.fk.simple.FileTypeUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageProvider extends ContentProvider {

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring("primary:".length()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Lists the children of whatever document the Uri names and ignores selection and sort
        // order. The real provider gives child rows only for a children Uri, and the document's
        // own row for a document Uri.
        MatrixCursor cursor = new MatrixCursor(projection);
        String parentId = DocumentsContract.getDocumentId(uri);
        File[] children = file(parentId).listFiles();
        for (File child : children == null ? new File[0] : children) {
            String name = child.getName();
            String mimeType = child.isDirectory() ? Document.MIME_TYPE_DIR : FileTypeUtils.getMimeType(child);
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, parentId + "/" + name)
                    .add(Document.COLUMN_MIME_TYPE, mimeType)
                    .add(Document.COLUMN_DISPLAY_NAME, name)
                    .add(Document.COLUMN_LAST_MODIFIED, child.lastModified());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.deleteDocument asks for "android:deleteDocument" with the document's uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:deleteDocument".equals(method) || !file(DocumentsContract.getDocumentId(extras.getParcelable("uri", Uri.class))).delete()) {
            throw new UnsupportedOperationException(method + " " + extras);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub; the real provider returns the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

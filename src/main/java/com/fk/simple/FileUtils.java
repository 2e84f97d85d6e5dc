/*
 * Wraps two storage grants and simple file transfer for one Context. All-files access is checked
 * and requested through the settings screen. The Android/data tree goes through the document
 * picker: requestPermission opens it, the host passes the result to saveSafTreeUri, and
 * checkSafeSafPermission then finds the persisted grant. The copy methods send a file or a content
 * Uri through one stream copy. deleteFile removes a document by its Uri.
 */
package com.fk.simple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 存储权限与文件工具类: all-files access, the Android/data tree through the storage access framework,
 * copying and deleting.
 */
public class FileUtils {

    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ANDROID_DATA = "primary:Android/data";
    private static final int TREE_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * Below API 30 this answers true without asking, because isExternalStorageManager exists only
     * from API 30.
     */
    public boolean checkSafeAllFilePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. The answer comes
     * back through that activity's onActivityResult with requestCode.
     */
    public void requestAllFilePermission(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public String getPermissionPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public String getPermissionUriStr() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ANDROID_DATA).toString();
    }

    /**
     * The initial location is a document Uri, not a tree Uri, and the picker opens on
     * Android/data. The persistable flag lets saveSafTreeUri keep the grant past a restart.
     */
    public void requestPermission(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(AUTHORITY, ANDROID_DATA));
        intent.addFlags(TREE_FLAGS | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public void saveSafTreeUri(int requestCode, Intent data) {
        // A cancelled picker gives no data or no Uri, so nothing is persisted.
        if (data == null || data.getData() == null) return;
        context.getContentResolver().takePersistableUriPermission(data.getData(), TREE_FLAGS);
    }

    public boolean checkSafeSafPermission() {
        // A grant counts only if its Uri string equals the Android/data tree and it allows both
        // reading and writing. A grant on a parent folder such as primary:Android does not match.
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().toString().equals(getPermissionUriStr())
                    && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    public boolean copyFile(File source, File target) {
        try {
            // A missing source makes the FileInputStream constructor throw FileNotFoundException,
            // so the method answers false.
            return copy(new FileInputStream(source), target);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean copyFile(Uri document, File target) {
        try {
            return copy(context.getContentResolver().openInputStream(document), target);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The target is created or overwritten; its parent folder must already exist. The source
     * stream is declared first, so it is still closed if opening the target fails. True comes only
     * after the whole stream is copied. The target's last-modified time is not set here.
     */
    private static boolean copy(InputStream source, File target) throws IOException {
        try (InputStream in = source; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        }
    }

    public boolean deleteFile(String documentUri) {
        try {
            // Any exception, from a bad Uri to a provider refusing the call, is printed and
            // answered as false.
            return DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(documentUri));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

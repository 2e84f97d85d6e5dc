/*
 * Scans device storage for files of a requested type and streams each match to JavaScript as a
 * "send_file" global event. It also offers permission prompts, storage-space figures, file
 * deletion and file copying. initFindFileModule must run first: it stores the Activity context in
 * a static field and builds the shared static FileUtils that the other methods rely on. getFiles
 * checks the access level needed on the running Android version and reports a request code through
 * its callback when a step is missing; otherwise it starts a background FileThread that walks the
 * tree recursively. The walk reads the volatile paused and destroy flags, which the JS-callable
 * lifecycle methods set to pause, resume or end it.
 */
package com.fk.simple;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.format.Formatter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FindFileModule extends UniModule {

  /**
   * Callback from the latest getFiles call; the scan thread and onStop report status codes through
   * it, so a new getFiles call redirects all later reports.
   */
  private JSCallback callback;
  /**
   * getListFile starts a new scan only when this is null or no longer alive.
   */
  private Thread thread;
  /**
   * Volatile because JS-callable methods write it while the scan thread reads it; while true, the
   * walk sleeps in 200 ms steps before handling its next entry.
   */
  private volatile boolean paused = false;
  /**
   * When set, each recursion level returns at its next entry; getFiles clears it before a new
   * scan.
   */
  private volatile boolean destroy = false;

  /**
   * Static, so it is shared by all module instances; the Activity casts in the permission methods
   * need it to hold an Activity.
   */
  private static Context context;
  private static FileUtils fileUtils;

  /**
   * These request codes are also sent through the getFiles callback to tell JavaScript which
   * permission step is missing.
   */
  private static final int REQUEST_CODE_SAF_PERMISSION = 1000;
  private static final int REQUEST_CODE_ALL_FILE_PERMISSION = 2000;
  private static final int REQUEST_CODE_STORAGE_PERMISSION = 3000;
  private static final int REQUEST_CODE_LAUNCHER_SETTING = 4000;

  /**
   * Status codes sent through the callback: scan started, scan ended, stopped by onStop, and
   * error.
   */
  private static final int STATE_LOAD_START = 100;
  private static final int STATE_LOAD_END = 200;
  private static final int STATE_LOAD_STOP = 201;
  private static final int STATE_LOAD_ERROR = 300;

  /**
   * When true, the file walk hands the unreadable Android/data folder to the SAF-based overload.
   */
  private boolean safPermissionGranted = false;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the SAF request is handled: FileUtils stores the result, and the flag is re-checked so
    // later scans can descend into Android/data.
    switch (requestCode) {
      case REQUEST_CODE_SAF_PERMISSION:
        fileUtils.saveSafTreeUri(requestCode, data);
        safPermissionGranted = fileUtils.checkSafeSafPermission();
        break;
    }
  }

  /**
   * getFiles uses this to choose between asking for storage permission again (3000) and sending
   * the user to app settings (4000).
   */
  private boolean isShouldShowRequestPermission() {
    return (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE));
  }

  /**
   * Canonical paths resolve ".." and symlinks before comparing. The appended separator keeps base
   * "/a/b" from accepting "/a/bc/f" and also rejects the base itself. An IOException counts as
   * outside.
   */
  private static boolean isWithinDirectory(File base, File file) {
    try {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      return filePath.startsWith(basePath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * True when either the read or the write permission is missing.
   */
  private boolean isStoragePermissionDenied() {
    boolean result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    result |= ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    return result;
  }

  @UniJSMethod()
  public void initFindFileModule() {
    // Without a context the method returns early, so context and fileUtils keep their earlier
    // values, which may still be null.
    if (mWXSDKInstance.getContext() == null) return;
    context = mWXSDKInstance.getContext();
    // FileUtils is built once and kept across module instances, bound to the first context seen.
    if (fileUtils == null) {
      fileUtils = new FileUtils(context);
    }
    safPermissionGranted = fileUtils.checkSafeSafPermission();
  }

  @UniJSMethod()
  public void launcherSetting() {
    // Opens this app's system details page in a new task so the user can grant storage access by
    // hand.
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.parse("package:" + context.getPackageName());
    intent.setData(uri);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }


  @UniJSMethod
  public void requestAllFilePermission() {
    fileUtils.requestAllFilePermission(REQUEST_CODE_ALL_FILE_PERMISSION);
  }

  @UniJSMethod()
  public void requestPermission() {
    fileUtils.requestPermission(REQUEST_CODE_SAF_PERMISSION);
  }

  @UniJSMethod()
  public void requestStoragePermission() {
    // The result reaches onRequestPermissionsResult, which only passes it to the superclass.
    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
  }

  @UniJSMethod()
  public void onStop() {
    // Ends the scan first, then reports 201 so JavaScript can tell a stop from a normal end.
    onDestroyView();
    if (callback != null) {
      callback.invokeAndKeepAlive(STATE_LOAD_STOP);
    }
  }

  @UniJSMethod()
  public void onPause() {
    paused = true;
  }

  @UniJSMethod()
  public void onStart() {
    paused = false;
  }

  @UniJSMethod()
  public void onDestroyView() {
    // destroy is set before the interrupt so each level returns at its next entry. An interrupt
    // during one of the walk's sleeps raises InterruptedException, which that level's catch
    // reports as 300.
    destroy = true;

    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
  }

  @UniJSMethod()
  public void totalSpace(UniJSCallback callback) {
    String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    StatFs statFs = new StatFs(SDCardPath);
    long blockSize = statFs.getBlockSize();
    long totalBlocks = statFs.getBlockCount();
    // Total bytes are block count times block size; for example, 1,000,000 blocks of 4096 bytes
    // give 4,096,000,000 bytes, which formatFileSize turns into a localized size string.
    long totalSpace = totalBlocks * blockSize;
    callback.invokeAndKeepAlive(Formatter.formatFileSize(context, totalSpace));
  }

  @UniJSMethod()
  public void spaceAvailable(UniJSCallback callback) {
    String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    StatFs statFs = new StatFs(SDCardPath);
    long blockSize = statFs.getBlockSize();
    long availableBlocks = statFs.getAvailableBlocks();
    long availableSpace = availableBlocks * blockSize;
    callback.invokeAndKeepAlive(Formatter.formatFileSize(context, availableSpace));
  }

  @UniJSMethod()
  public void usedSpace(UniJSCallback callback) {
    String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    StatFs statFs = new StatFs(SDCardPath);
    long blockSize = statFs.getBlockSize();
    long availableBlocks = statFs.getAvailableBlocks();
    long availableSpace = availableBlocks * blockSize;
    long totalBlocks = statFs.getBlockCount();
    long totalSpace = totalBlocks * blockSize;
    // Used space is total minus the blocks available to apps, so reserved blocks count as used.
    long usedSpace = totalSpace - availableSpace;
    callback.invokeAndKeepAlive(Formatter.formatFileSize(context, usedSpace));
  }


  /**
   * 删除文件.
   */
  @UniJSMethod(uiThread = false)
  public void deleteFile(String path, String folderUriStr, UniJSCallback callback) {
    // When a document URI is given, the SAF copy is deleted through FileUtils first. That outcome
    // does not reach the callback, which reports only whether the plain path was deleted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && folderUriStr != null) {
      if (DocumentsContract.isDocumentUri(context, Uri.parse(folderUriStr))) {
        fileUtils.deleteFile(folderUriStr);
      }
    }
    File file = new File(path);
    // A missing path or a directory gives false.
    if (file.isFile() && file.exists()) {
      if (file.delete()) {
        callback.invokeAndKeepAlive(true);
      } else {
        callback.invokeAndKeepAlive(false);
      }
    } else {
      callback.invokeAndKeepAlive(false);
    }
  }

  /**
   * 复制文件.
   */
  @UniJSMethod(uiThread = false)
  public void copyFile(String sourcePath, String folder, UniJSCallback callback) {
    // Copies land in Downloads/<package name>/<folder>/<source file name>.
    String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    File sourceFile = new File(sourcePath);
    if (!sourceFile.exists()) {
      callback.invokeAndKeepAlive(false);
      return;
    }
    File baseDir = new File(rootPath + File.separator + context.getPackageName());
    File targetFile = new File(rootPath + File.separator + context.getPackageName() + File.separator + folder + File.separator + sourceFile.getName());
    // Rejects a folder value that would resolve outside the package folder, such as "../../x".
    if (!isWithinDirectory(baseDir, targetFile)) {
      callback.invokeAndKeepAlive(false);
      return;
    }
    File targetDir = targetFile.getParentFile();
    if (!targetDir.isDirectory()) {
      targetDir.mkdirs();
    }
    // Any existing target is replaced rather than kept.
    if (targetFile.exists()) {
      targetFile.delete();
    }
    try {
      targetFile.createNewFile();
      boolean result = fileUtils.copyFile(sourceFile, targetFile);
      targetFile.setLastModified(sourceFile.lastModified());
      callback.invokeAndKeepAlive(result);
    } catch (IOException e) {
      e.printStackTrace();
      callback.invokeAndKeepAlive("复制文件错误 > :" + e.getLocalizedMessage());
    }
  }


  /**
   * 获取目录文件
   */
  @UniJSMethod(uiThread = false)
  public void getFiles(String filter, UniJSCallback callback) {
    // destroy is cleared so a scan can run after onStop. The callback is stored before the context
    // check, so later reports go to it.
    destroy = false;
    this.callback = callback;
    if (context == null) return;

    // Checks run in order. On R and later, all-files access comes first; on R exactly, a SAF grant
    // is also needed; on Q and below, runtime storage permissions are checked. Each missing step
    // sends its request code and stops.
    if (!fileUtils.checkSafeAllFilePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      this.callback.invokeAndKeepAlive(REQUEST_CODE_ALL_FILE_PERMISSION);
      return;
    }
    if (!fileUtils.checkSafeSafPermission() && Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
      this.callback.invokeAndKeepAlive(REQUEST_CODE_SAF_PERMISSION);
      return;
    }
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && isStoragePermissionDenied()) {
      if (isShouldShowRequestPermission()) {
        this.callback.invokeAndKeepAlive(REQUEST_CODE_STORAGE_PERMISSION);
      } else {
        this.callback.invokeAndKeepAlive(REQUEST_CODE_LAUNCHER_SETTING);
      }
      return;
    }

    // The walk starts at the root path FileUtils returns for the access that was granted.
    getListFile(fileUtils.getPermissionPath(), filter);
  }

  /**
   * 直接获取目录内文件.
   */
  @UniJSMethod(uiThread = false)
  public void getAllFilesInTheDirectory(File directory, String filter) {
    String[] files = directory.list();
    // list() returns null for unreadable paths and non-directories. The method then reports 200
    // and returns, at whatever depth of the recursion it is.
    if (files == null) {
      callback.invokeAndKeepAlive(STATE_LOAD_END);
      return;
    }
    try {
      for (String file : files) {
        // Returning ends only this level, but every parent level checks the flag again before its
        // next entry.
        if (destroy) return;
        if (paused) {
          do {
            Thread.sleep(200);
          } while (paused);
        }
        if (file.equals("io.dcloud.HBuilder")) {
          continue;
        }
        File child = new File(directory.getAbsolutePath(), file);

        String mimeType = FileTypeUtils.getMimeType(child);
        if (child.isDirectory()) {
          // Readable directories are walked, except one whose name matches the package name,
          // ignoring case. The unreadable Android/data folder goes to the SAF overload with the
          // stored tree URI, but only when the SAF grant is present.
          if (child.canRead() && !context.getPackageName().equalsIgnoreCase(child.getName())) {
            getAllFilesInTheDirectory(child, filter);
          } else if (!child.canRead() && safPermissionGranted && child.getAbsolutePath().equalsIgnoreCase("/storage/emulated/0/Android/data")) {
            getAllFilesInTheDirectory(DocumentFile.fromTreeUri(context, Uri.parse(fileUtils.getPermissionUriStr())).getUri().toString(), filter);
          }
        } else {
          // A file matches when the value FileTypeUtils gives for the filter contains the file's
          // MIME type.
          if (FileTypeUtils.getMimeType(filter).contains(mimeType)) {
            Map<String, Object> channelMap = new HashMap<>();
            channelMap.put("fileName", child.getName());
            channelMap.put("mimeType", mimeType);
            channelMap.put("lastModified", child.lastModified());
            channelMap.put("isFile", true);
            channelMap.put("filePath", child.getAbsolutePath());
            channelMap.put("fileSize", child.length());
            // A null origin marks a file read directly from disk; SAF copies carry their document
            // URI here instead.
            channelMap.put("fileOrigin", null);
            if (filter.equals("video")) {
              channelMap.put("duration", FileTypeUtils.getDuration(child.getAbsolutePath()));
            }
            // Waits 100 ms before each event to pace the stream sent to JavaScript.
            Thread.sleep(100);
            mUniSDKInstance.fireGlobalEventCallback("send_file", channelMap);
          }
        }
      }
    } catch (Exception e) {
      // An exception, including an interrupt during a sleep, ends only this level and reports 300;
      // the parent level carries on with its next entry.
      e.printStackTrace();
      callback.invokeAndKeepAlive(STATE_LOAD_ERROR);
    }
  }

  /**
   * 复制SAF目录内文件
   */
  @UniJSMethod(uiThread = false)
  public void getAllFilesInTheDirectory(String folderUriStr, String filter) {
    // Lists the children of a SAF tree with a ContentResolver query and recurses into subfolders.
    // Each matching file is copied into the app's external files directory, and the event points
    // at that copy.
    File dataDir = context.getExternalFilesDir(null);
    Uri uri = Uri.parse(folderUriStr);
    Uri childUri = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      childUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
    }
    String[] projection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED};
    ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor = contentResolver.query(childUri, projection, null, null, null);
    if (cursor == null) return;
    // An empty folder closes the cursor and returns without sending a status.
    if (!cursor.moveToFirst() || cursor.getCount() <= 0) {
      cursor.close();
      return;
    }
    int queryIDIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
    int queryTypeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
    int queryNameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    int queryModifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
    try {
      do {
        if (destroy) return;
        if (paused) {
          do {
            Thread.sleep(200);
          } while (paused);
        }
        String documentID = cursor.getString(queryIDIndex);
        String displayName = cursor.getString(queryNameIndex);
        String documentType = cursor.getString(queryTypeIndex);
        long lastModified = cursor.getLong(queryModifiedIndex);

        boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(documentType);
        Uri documentUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentID);
        }
        // Child folders are walked through their document URI built from the tree URI.
        if (isDirectory && !context.getPackageName().equalsIgnoreCase(displayName)) {
          getAllFilesInTheDirectory(documentUri.toString(), filter);
        } else {
          if (FileTypeUtils.getMimeType(filter).contains(documentType)) {
            // The target is <external files dir>/<filter>/<parent document ID>/<display name>. The
            // containment check rejects display names that would climb out of that directory.
            File targetFile = new File(dataDir + File.separator + filter + File.separator + DocumentsContract.getDocumentId(uri) + File.separator + displayName);
            if (!isWithinDirectory(new File(String.valueOf(dataDir)), targetFile)) {
              // Inside the do-while, continue jumps to moveToNext, so a skipped entry still
              // advances the cursor.
              continue;
            }
            File targetDir = targetFile.getParentFile();
            if (targetDir != null && !targetDir.isDirectory()) {
              targetDir.mkdirs();
            }
            if (targetFile.exists()) {
              targetFile.delete();
            }
            // An event is sent only when both file creation and the copy succeed. The provider's
            // last-modified time is then copied onto the new file.
            if (targetFile.createNewFile() && fileUtils.copyFile(documentUri, targetFile)) {
              targetFile.setLastModified(lastModified);
              String filePath = targetFile.getAbsolutePath();
              String fileName = targetFile.getName();
              Map<String, Object> channelMap = new HashMap<>();
              channelMap.put("fileName", fileName);
              channelMap.put("mimeType", FileTypeUtils.getMimeType(targetFile));
              channelMap.put("lastModified", targetFile.lastModified());
              channelMap.put("isFile", true);
              channelMap.put("filePath", filePath);
              channelMap.put("fileSize", targetFile.length());
              channelMap.put("fileOrigin", documentUri.toString());
              if (filter.equals("video")) {
                channelMap.put("duration", FileTypeUtils.getDuration(filePath));
              }
              Thread.sleep(100);
              mUniSDKInstance.fireGlobalEventCallback("send_file", channelMap);
            }
          }
        }
      } while (cursor.moveToNext());
    } catch (Exception e) {
      e.printStackTrace();
      callback.invokeAndKeepAlive(STATE_LOAD_ERROR);
    } finally {
      // Closes the cursor on every exit: normal end, a destroy return and errors.
      cursor.close();
    }
  }

  /**
   * 线程获取目录内文件.
   */
  @UniJSMethod(uiThread = false)
  public void getListFile(String path, String filter) {
    // Only one scan runs at a time; a call made while the thread is alive is ignored, filter
    // included.
    if (thread == null || !thread.isAlive()) {
      thread = new FileThread(path, filter);
      thread.start();
    }
  }

  /**
   * Wraps the recursive walk between the 100 and 200 status reports. It reads the shared callback
   * field at run time, so it uses whichever callback getFiles stored last.
   */
  private class FileThread extends Thread {
    private String path;
    private String filter;

    public FileThread(String path, String filter) {
      this.path = path;
      this.filter = filter;
    }

    @Override
    public void run() {
      callback.invokeAndKeepAlive(STATE_LOAD_START);
      getAllFilesInTheDirectory(new File(path), filter);
      // Sent whenever the walk returns, even after destroy cut it short or an error was reported.
      callback.invokeAndKeepAlive(STATE_LOAD_END);
    }
  }
}

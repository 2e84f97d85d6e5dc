/*
 * Runs FindFileModule, DevicesUtils and FileTypeUtils in Robolectric against emulated shared
 * storage. Each test gets a fresh activity and one page instance. Callback answers and send_file
 * events go into separate thread-safe lists, in arrival order. Scans are expected to answer 100
 * and then 200, or 201 when stopped. Because scans run apart from the test thread, the tests poll
 * with awaitScanEnd before checking the events.
 */
package com.fk.simple;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.documentfile.provider.DocumentFile;

import com.android.externalstorage.ExternalStorageProvider;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FindFileModuleTest {

    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * The same tree Uri that FileUtils.getPermissionUriStr builds and checks among the persisted
     * grants.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Android/data");

    /**
     * The scan calls back from another thread while the test thread reads these lists.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    private final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    private final UniJSCallback answer = answers::add;
    private final FindFileModule module = new FindFileModule();
    private Activity activity;
    private File storage;
    private File downloads;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowEnvironment.addExternalDir("storage");
        storage = Environment.getExternalStorageDirectory();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        UniSDKInstance page = new UniSDKInstance(activity);
        page.addGlobalEventListener("send_file", data -> events.add((Map<?, ?>) data));
        module.mWXSDKInstance = module.mUniSDKInstance = page;
        // The module keeps its FileUtils in a static field: each test's activity gets a new one.
        ReflectionHelpers.setStaticField(FindFileModule.class, "fileUtils", null);
        module.initFindFileModule();
    }

    /**
     * Each file holds its own relative path as bytes, so files with the same name still have
     * different content. Missing parent folders are created first.
     */
    private File write(String path) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), path.getBytes()).toFile();
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds. On a timeout it returns quietly, so the
     * following asserts fail instead of the test hanging.
     */
    private void awaitScanEnd() throws InterruptedException {
        for (int i = 0; i < 100 && !answers.contains(200); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void reportsTotalAvailableAndUsedSpace() {
        // Blocks are 4096 bytes. The total is 100 × 4096 = 409,600, shown as "410 kB". The
        // available space is 10 × 4096 = 40,960, shown as "40.96 kB". Used space is total minus
        // available, 368,640, shown as "369 kB". The free count of 20 does not appear in any
        // answer.
        ShadowStatFs.registerStats(storage, 100, 20, 10);
        module.totalSpace(answer);
        module.spaceAvailable(answer);
        module.usedSpace(answer);
        assertEquals(Arrays.asList("410 kB", "40.96 kB", "369 kB"), answers);
    }

    @Test
    public void getFilesSendsTheFilterFilesOutsideSkippedFoldersOnEachScan() throws Exception {
        // A non-ASCII name checks that names pass through unchanged. Of the other files, b.jpg
        // fails the video filter, and the test expects the two package-named folders to be
        // skipped.
        File video = write("Movies/a été.mp4");
        write("DCIM/b.jpg");
        write("io.dcloud.HBuilder/c.mp4");
        write("com.fk.simple/d.mp4");
        // Map.of rejects null values, so the null fileOrigin is added afterwards with put.
        Map<String, Object> expected = new HashMap<>(Map.of("fileName", "a été.mp4", "mimeType", "video/mp4",
                "lastModified", video.lastModified(), "isFile", true, "filePath", video.getAbsolutePath(),
                "fileSize", video.length(), "duration", 0L));
        expected.put("fileOrigin", null);
        // Scanning twice checks that a second scan sends the same file again and does not drop it
        // as already seen.
        for (int scan = 0; scan < 2; scan++) {
            answers.clear();
            events.clear();
            module.getFiles("video", answer);
            awaitScanEnd();
            assertEquals(Arrays.asList(100, 200), answers);
            assertEquals(Arrays.asList(expected), events);
        }
    }

    @Test
    public void pauseHoldsTheScanUntilStartAndStopEndsIt() throws Exception {
        write("DCIM/a.jpg");
        // Paused before the scan starts, the test expects no events. onStop should then end the
        // scan with 201.
        module.onPause();
        module.getFiles("picture", answer);
        Thread.sleep(500);
        module.onStop();
        awaitScanEnd();
        assertTrue(answers.contains(201));
        assertTrue(events.isEmpty());
        answers.clear();
        // After a stop, a new scan stays held, with no events after 500 ms, until onStart lets it
        // finish.
        module.getFiles("picture", answer);
        Thread.sleep(500);
        assertTrue(events.isEmpty());
        module.onStart();
        awaitScanEnd();
        assertEquals(1, events.size());
    }

    @Test
    public void treeScanCopiesDocumentsAndDeleteFileRemovesBoth() throws Exception {
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = AUTHORITY;
        // Listing the provider under PROVIDER_INTERFACE makes the authority count as a documents
        // provider. setupContentProvider then serves it from the stub.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        Robolectric.setupContentProvider(ExternalStorageProvider.class, AUTHORITY);
        File picture = write("Android/data/app/a.jpg");
        picture.setLastModified(1600000000000L);
        // The same name in another folder checks that copies are kept apart by document path, not
        // file name.
        File namesake = write("Android/data/other/a.jpg");
        write("Android/data/app/b.mp4");
        // No wait follows, so the copies and events are expected to be done when the call returns.
        // b.mp4 is expected to be left out by the picture filter.
        module.getAllFilesInTheDirectory(DocumentFile.fromTreeUri(activity, TREE).getUri().toString(), "picture");
        File copy = new File(activity.getExternalFilesDir(null), "picture/primary:Android/data/app/a.jpg");
        File namesakeCopy = new File(activity.getExternalFilesDir(null), "picture/primary:Android/data/other/a.jpg");
        String origin = DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:Android/data/app/a.jpg").toString();
        Map<Object, Object> origins = new HashMap<>();
        events.forEach(event -> origins.put(event.get("filePath"), event.get("fileOrigin")));
        assertEquals(Map.of(copy.getAbsolutePath(), origin, namesakeCopy.getAbsolutePath(),
                DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:Android/data/other/a.jpg").toString()), origins);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(copy.toPath()));
        assertArrayEquals(Files.readAllBytes(namesake.toPath()), Files.readAllBytes(namesakeCopy.toPath()));
        assertEquals(1600000000000L, copy.lastModified());
        // Passing the origin document is expected to delete both the copy and the original, with a
        // single true answer.
        module.deleteFile(copy.getPath(), origin, answer);
        assertEquals(Arrays.asList(true), answers);
        assertFalse(copy.exists() || picture.exists());
    }

    @Test
    public void copyFileCopiesIntoThePackageFolderOfDownloads() throws Exception {
        File source = write("DCIM/a.jpg");
        source.setLastModified(1600000000000L);
        module.copyFile(source.getPath(), "album", answer);
        File copy = new File(downloads, "com.fk.simple/album/a.jpg");
        assertEquals(Arrays.asList(true), answers);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(1600000000000L, copy.lastModified());
    }

    @Test
    public void copyFileRefusesAMissingSourceAndAFolderOutsideItsOwn() throws Exception {
        File source = write("DCIM/a.jpg");
        module.copyFile(new File(storage, "missing.jpg").getPath(), "album", answer);
        // "../.." would climb out of Downloads/com.fk.simple. Together with the missing source,
        // the test expects two false answers and nothing written.
        module.copyFile(source.getPath(), "../..", answer);
        assertEquals(Arrays.asList(false, false), answers);
        assertFalse(new File(downloads, "com.fk.simple").exists() || new File(downloads.getParentFile(), "a.jpg").exists());
    }

    @Test
    public void deleteFileRemovesAFileAndAnswersFalseWhenItIsMissing() throws Exception {
        File file = write("DCIM/a.jpg");
        module.deleteFile(file.getPath(), null, answer);
        // Deleting the same path again must answer false, since the file is gone.
        module.deleteFile(file.getPath(), null, answer);
        assertEquals(Arrays.asList(true, false), answers);
        assertFalse(file.exists());
    }

    @Test
    public void onAndroid11GetFilesWaitsForTheTreeThatThePickerGrants() throws Exception {
        // SDK_INT is set by reflection to run the API 30 branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        module.requestPermission();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(DocumentsContract.buildDocumentUri(AUTHORITY, "primary:Android/data"), picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        assertEquals(1000, picker.requestCode);
        // Until the picker answers with a tree, getFiles is expected to answer 1000. A cancelled
        // result, with null data, leaves it at 1000. Only the result carrying TREE lets the third
        // call scan.
        module.getFiles("picture", answer);
        module.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        module.getFiles("picture", answer);
        module.onActivityResult(1000, Activity.RESULT_OK, new Intent().setData(TREE));
        module.getFiles("picture", answer);
        awaitScanEnd();
        assertEquals(Arrays.asList(1000, 1000, 100, 200), answers);
        assertEquals(TREE, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void getFilesAsksForAllFilesAccessThenForTheStoragePermissions() throws Exception {
        // With all-files access at its default mode, the default SDK is expected to give 2000. At
        // SDK 29 without storage permissions it gives 4000, with the rationale flag 3000, and a
        // scan once both permissions are granted.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        module.getFiles("picture", answer);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        module.getFiles("picture", answer);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        module.getFiles("picture", answer);
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        module.getFiles("picture", answer);
        awaitScanEnd();
        assertEquals(Arrays.asList(2000, 4000, 3000, 100, 200), answers);
    }

    @Test
    public void requestsOpenTheirSettingsOrAskForStorage() {
        module.launcherSetting();
        // The details screen is started without a result request, unlike the all-files settings
        // screen.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.fk.simple", details.getDataString());
        module.requestAllFilePermission();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals("package:com.fk.simple", settings.intent.getDataString());
        assertEquals(2000, settings.requestCode);
        module.requestStoragePermission();
        assertEquals(3000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void getSimStateAnswersTheTelephonyState() {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        DevicesUtils devices = new DevicesUtils();
        // Only mWXSDKInstance is set on DevicesUtils, and that is enough for the SIM answer.
        devices.mWXSDKInstance = module.mWXSDKInstance;
        devices.getSimState(answer);
        assertEquals(Arrays.asList(TelephonyManager.SIM_STATE_ABSENT), answers);
    }

    @Test
    public void fileTypesMapToTheirMimeTypesAndAnyOtherToDocuments() {
        // assertSame checks that the same shared constants are returned, not equal copies.
        assertSame(FileTypeUtils.MIMETYPES_IMAGE, FileTypeUtils.getMimeType("picture"));
        assertSame(FileTypeUtils.MIMETYPES_VIDEO, FileTypeUtils.getMimeType("video"));
        assertSame(FileTypeUtils.MIMETYPES_AUDIO, FileTypeUtils.getMimeType("audio"));
        // Null and unknown types both fall back to the document MIME types.
        for (String type : new String[] {"document", null, "unknown"}) {
            assertSame(FileTypeUtils.MIMETYPES_DOCUMENT, FileTypeUtils.getMimeType(type));
        }
        assertEquals("", FileTypeUtils.getFileType("unknown"));
    }
}

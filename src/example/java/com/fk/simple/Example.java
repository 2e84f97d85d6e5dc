/*
 * Copies the plain files of the folder named by -Dfolder into emulated shared storage and sizes
 * that storage from the current drive. It then leaves all-files access at its default mode and
 * makes the page's calls in order. If the scan's first answer is 2000, it plays the settings
 * screen: it grants the access, reports the result and scans again. After the scan's 200 answer,
 * it copies the first found file into Downloads and deletes the copy.
 */
package com.fk.simple;

import static android.app.AppOpsManager.MODE_ALLOWED;
import static android.app.AppOpsManager.MODE_DEFAULT;
import static android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Environment;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the host's part for the plug-in under Robolectric, as a uni-app page would use it:
 * mvn -q test -Dtest=Example -Dfolder=DIR -Dfilter=picture
 * puts DIR's files into shared storage, makes the page's calls and prints every callback value and send_file event.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowEnvironment.addExternalDir("storage");
        File storage = Environment.getExternalStorageDirectory();
        // With no -Dfolder property this is new File(null), which throws NullPointerException.
        File folder = new File(System.getProperty("folder"));
        File shared = new File(storage, folder.getName());
        shared.mkdirs();
        // Only plain files are copied; subfolders of the folder are left out. COPY_ATTRIBUTES
        // keeps each file's last-modified time, so the send_file events show the original dates.
        for (File file : folder.listFiles(File::isFile)) {
            Files.copy(file.toPath(), new File(shared, file.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
        File disk = new File(".");
        // StatFs counts 4096-byte blocks: a drive of 500,000,000,000 bytes gives 122,070,312
        // blocks, which fits the int cast. The three counts are total, free and available.
        ShadowStatFs.registerStats(storage, (int) (disk.getTotalSpace() / 4096), (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        int uid = activity.getApplicationInfo().uid;
        // MODE_DEFAULT leaves the app without all-files access, as FindFileModuleTest expects this
        // to make getFiles answer 2000.
        shadowOf(appOps).setMode(OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), MODE_DEFAULT);

        UniSDKInstance page = new UniSDKInstance(activity);
        FindFileModule module = new FindFileModule();
        DevicesUtils devices = new DevicesUtils();
        // Both modules and both inherited fields share one page, so send_file events reach the
        // listener whichever field the module reads.
        module.mWXSDKInstance = module.mUniSDKInstance = devices.mWXSDKInstance = devices.mUniSDKInstance = page;
        // Events may arrive from the scan's thread while this thread reads the list.
        List<String> found = new CopyOnWriteArrayList<>();
        page.addGlobalEventListener("send_file", data -> {
            System.out.println("send_file: " + data);
            found.add((String) ((Map<?, ?>) data).get("filePath"));
        });
        UniJSCallback print = data -> System.out.println("callback: " + data);
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // Each scan answer is printed and queued, so the main thread can block on the answers in
        // order.
        UniJSCallback scan = data -> {
            print.invokeAndKeepAlive(data);
            answers.add(data);
        };

        // Called before any other module call, as the test setUp does.
        module.initFindFileModule();
        devices.getSimState(print);
        module.totalSpace(print);
        module.spaceAvailable(print);
        module.usedSpace(print);
        String filter = System.getProperty("filter");
        module.getFiles(filter, scan);
        if (answers.take().equals(2000)) {
            module.requestAllFilePermission();
            // Under Robolectric the started settings screen never returns. The example grants the
            // access itself and delivers the result with the same request code.
            IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            System.out.println("opens " + settings.intent + " for " + settings.requestCode + "; the user allows all-files access");
            shadowOf(appOps).setMode(OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), MODE_ALLOWED);
            module.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
            module.getFiles(filter, scan);
        }
        // Answers are discarded until 200, which the tests expect to end a scan.
        while (!answers.poll(1, TimeUnit.MINUTES).equals(200)) {
        }
        // Nothing matched the filter, so there is nothing to copy.
        if (found.isEmpty()) return;
        File source = new File(found.get(0));
        module.copyFile(source.getPath(), "example", print);
        // The copy is expected at Downloads/<package>/example/<name>; for com.fk.simple and a.jpg
        // that is Download/com.fk.simple/example/a.jpg.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                activity.getPackageName() + "/example/" + source.getName());
        System.out.println("copy: " + copy + " (" + copy.length() + " bytes)");
        // A null second argument names no tree document, so only the copy is targeted.
        module.deleteFile(copy.getPath(), null, print);
    }
}

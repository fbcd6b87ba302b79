package app.poseidon.datamodel;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Determine and save most pertinent storage path
 */
@SuppressLint("NewApi")
public class StorageOptions {

    // end result, how many paths does this device have
    public int count = 0;
    // recommended path index (default external storage index)
    public int recommended = -1;
    // all detected storage paths
    public String[] paths;
    /**
     * Chosen directory path, always ending in "/HWG_Eye/" after determineStorageOptions.
     */
    public String appPath;
    /**
     * Stays null if the directory could not be created or written to.
     */
    public File appDirectory = null;
    private ArrayList<String> sVold = new ArrayList<String>();

    /**
     * Fields are valid only after this call. sVold is emptied at the end, so a second call starts
     * from scratch.
     */
    public void determineStorageOptions() {
        // Step 1. Parse /system/etc/vold.fstab
        readVoldFile();
        // Step 2. Test paths and build list
        testAndCleanList();
    }

    /**
     * parse vold file for external storage paths
     */
    private void readVoldFile() {
        /*
         * Scan the /system/etc/vold.fstab file and look for lines like this:
         * 
         * dev_mount sdcard /mnt/sdcard 1
         * When one is found, split it into its elements
         * and then pull out the path to the that mount point
         * and add it to the arraylist
         *
         * the default path is added first so the list always
         * includes the path to the first sdcard, whether real
         * or emulated.
         */
        sVold.add("/mnt/sdcard");
        // A missing or unreadable file lands in the catch. The list then holds only the
        // default path. The scanner is closed however the scan ends.
        try (Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"))) {
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("dev_mount")) {
                    // The third space-separated field is the mount point, e.g. "dev_mount sdcard
                    // /mnt/sdcard 1" gives "/mnt/sdcard". A shorter line throws and ends the scan,
                    // keeping the paths found so far.
                    String element = line.split(" ")[2];

                    // Only the part before the first colon is kept.
                    if (element.contains(":"))
                        element = element.substring(0, element.indexOf(":"));

                    if (element.contains("usb"))
                        continue;

                    // don't add the default vold path
                    // it's already in the list.
                    if(!sVold.contains(element))
                        sVold.add(element);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int testAndCleanList() {
        int recommended = -1;
        String externalStorage;
        try {
            // Non-removable storage uses the parent of the public Pictures directory, e.g.
            // "/storage/emulated/0/Pictures" gives "/storage/emulated/0".
            if (Environment.isExternalStorageRemovable()) {
                externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                externalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                externalStorage = externalStorage.substring(0, externalStorage.lastIndexOf('/'));
            }
        } catch (Exception ex) {
            externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        for (int i = 0; i < sVold.size(); i++) {
            String test = sVold.get(i);
            File testDir = new File(test);
            // Stepping i back after a removal keeps the next entry from being skipped.
            if (!testDir.exists() || !testDir.isDirectory() || !testDir.canWrite())
                sVold.remove(i--);
            else if (test.equalsIgnoreCase(externalStorage))
                recommended = i;
        }
        paths = new String[sVold.size()];
        sVold.toArray(paths);
        count = paths.length;
        sVold.clear();
        this.recommended = recommended;
        // With no match, the last usable path is taken. With no usable path at all, the external
        // storage path is used.
        if (this.recommended == -1) {
            if (count > 0)
                appPath = paths[count - 1];
            else
                appPath = externalStorage;
        } else
            appPath = paths[this.recommended];
        appPath = appPath.concat("/HWG_Eye/");
        appDirectory = new File(appPath);
        // mkdirs returns false when the directory already exists, hence the exists check.
        if (appDirectory.mkdirs() || appDirectory.exists()) {
            // A probe write confirms the directory is writable. Any failure leaves appDirectory
            // null.
            File testFile = new File(appDirectory, "test.txt");
            try (FileOutputStream fos = new FileOutputStream(testFile)) {
                fos.write("Test".getBytes());
            } catch (FileNotFoundException e) {
                appDirectory = null;
            } catch (IOException e) {
                appDirectory = null;
            }
        } else {
            appDirectory = null;
        }
        return recommended;
    }
}

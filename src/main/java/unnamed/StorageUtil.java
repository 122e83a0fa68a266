/*
 * Frees disk space under the recording root by deleting files until the free space reaches the
 * threshold, then reports whether it did. Names are sorted so the yyMMdd day folders and HHmmss
 * files come oldest first, and names ending in "-.mp4", the files still open, are kept.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;

public class StorageUtil {

    // Deletes finished recordings, oldest first, until the threshold is free
    public static boolean ensureFreeSpace(String rootPath, long thresholdBytes) {
        File root = new File(rootPath);
        try {
            if (root.getFreeSpace() < thresholdBytes) {
                // Any failure here, including a listing that fails, is logged, and the final check
                // still decides the result.
                String[] topLevel = root.list();
                Arrays.sort(topLevel);
                for (int i = 0; i < topLevel.length && root.getFreeSpace() < thresholdBytes; i++) {
                    File dir = new File(rootPath + topLevel[i]);
                    // Entries at the top level that are not directories are skipped and never
                    // deleted.
                    if (dir.isDirectory()) {
                        String[] files = dir.list();
                        Arrays.sort(files);
                        int deletedCount = 0;
                        for (int j = 0; j < files.length && root.getFreeSpace() < thresholdBytes; j++) {
                            if (!files[j].endsWith("-.mp4")) {
                                ErrorLog.logTemp("Delete: " + rootPath + topLevel[i] + "/" + files[j] + " " + thresholdBytes);
                                new File(rootPath + topLevel[i] + "/" + files[j]).delete();
                                ++deletedCount;
                            }
                        }
                        // A folder goes once all its files have been deleted, which includes a
                        // folder that was empty to begin with.
                        if (deletedCount == files.length) {
                            dir.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.logError("RecorderUtil", "clearingSDCard", e);
        }
        // Reads the free space again, so the result is true only if the threshold is now met.
        return (root.getFreeSpace() >= thresholdBytes);
    }
}

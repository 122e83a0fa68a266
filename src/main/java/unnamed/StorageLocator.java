package unnamed;

import android.os.Environment;

import java.io.File;

public class StorageLocator {
    /** The SD card's folder, or null while none is mounted. */
    public static File getExternalStorage() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        return Environment.getExternalStorageDirectory();
    }
}

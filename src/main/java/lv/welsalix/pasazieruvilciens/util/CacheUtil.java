package lv.welsalix.pasazieruvilciens.util;

import android.content.Context;

import java.io.File;

public class CacheUtil {

    /**
     * Deletes every file in the app's cache dir, also inside its subfolders. The folders stay.
     */
    public static void clean(Context context) {
        deleteFiles(context.getCacheDir());
    }

    private static void deleteFiles(File dir) {
        // listFiles gives null when the folder cannot be read.
        File[] files = dir.listFiles();
        if (files == null)
            return;

        for (File file : files) {
            if (file.isDirectory()) {
                deleteFiles(file);
            } else {
                file.delete();
            }
        }
    }
}

package app.shared;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * Roots of the secondary storage volumes (SD cards, USB drives), found from the app's external
 * files directories: each one is "<volume>/Android/data/<package>/files".
 */
public final class StorageVolumes {
    private StorageVolumes() {
    }

    public static String[] getExternalVolumePaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        // Index 0 is the primary (device) storage, which the caller lists separately.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) continue;
            String path = dirs[i].getAbsolutePath();
            int end = path.indexOf("/Android/data/");
            paths.add(end > 0 ? path.substring(0, end) : path);
        }
        return paths.toArray(new String[0]);
    }
}

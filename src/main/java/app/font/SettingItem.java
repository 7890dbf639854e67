package app.font;

import java.io.Serializable;

/**
 * The web font the user chose: a file (path) or an asset of another app (packageName + path).
 * Stored as JSON by Settings.setFontStyle and passed between screens as a Serializable extra.
 */
public class SettingItem implements Serializable {
    private final String name;
    private final String path;
    private final String packageName;
    private final String fileName;

    public SettingItem(String name, String path, String packageName, String fileName) {
        this.name = name;
        this.path = path;
        this.packageName = packageName;
        this.fileName = fileName;
    }

    public String getName() { return name; }
    public String getPath() { return path == null ? "" : path; }
    public String getPackageName() { return packageName == null ? "" : packageName; }
    public String getFileName() { return fileName; }
}

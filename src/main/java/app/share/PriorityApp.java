package app.share;

/** How often a package was chosen in the share sheet; saved with Gson as the "priority" list. */
public class PriorityApp {
    private String packageName;
    private int count = 1;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }
}

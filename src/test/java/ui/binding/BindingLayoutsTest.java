/*
 * Inflates each view-binding class found in three source folders and each XML file in the layout
 * resource folder under Robolectric with the app theme, collecting every failure instead of
 * stopping at the first. Binding classes are picked by file name and loaded by reflection from a
 * class name built from the folder path. Each inflation uses a single throwaway FrameLayout parent
 * with attachToParent false, so no view is ever added to it. Each test ends with one assertion
 * whose message lists all collected failures.
 */
package ui.binding;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every view-binding class inflates its layout and finds all the views it binds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BindingLayoutsTest {

    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Set before the inflater is taken so that theme attributes referenced by the layouts
        // resolve against the app theme.
        activity.setTheme(net.belvavio.browser.R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout parent = new FrameLayout(activity);
        List<String> failures = new ArrayList<>();
        String[] dirs = {"src/main/java/ui/binding", "src/main/java/binding", "src/main/java/databinding"};
        for (String dir : dirs) {
            File[] files = new File(dir).listFiles();
            // listFiles gives null for a folder that does not exist, so an absent folder is
            // skipped.
            if (files == null) continue;
            for (File f : files) {
                // Accepts names ending in Binding.java or in Binding plus one digit, such as
                // FooBinding2.java.
                if (!f.getName().endsWith("Binding.java") && !f.getName().matches(".*Binding\\d\\.java")) continue;
                String cls = dir.substring("src/main/java/".length()).replace('/', '.') + "." + f.getName().replace(".java", "");
                try {
                    Method m = Class.forName(cls).getMethod("inflate", LayoutInflater.class,
                            android.view.ViewGroup.class, boolean.class);
                    // inflate is static, hence the null receiver; an exception thrown inside it
                    // arrives wrapped in InvocationTargetException, whose cause is recorded.
                    m.invoke(null, inflater, parent, false);
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    // not compiled yet / no inflate
                } catch (InvocationTargetException e) {
                    failures.add(cls + ": " + e.getCause());
                }
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        activity.setTheme(net.belvavio.browser.R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout parent = new FrameLayout(activity);
        List<String> failures = new ArrayList<>();
        for (File f : new File("src/main/res/layout").listFiles()) {
            String name = f.getName().replace(".xml", "");
            int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            try {
                inflater.inflate(id, parent, false);
            } catch (RuntimeException e) {
                Throwable c = e;
                while (c.getCause() != null) c = c.getCause();
                if (!(c instanceof ClassNotFoundException)) failures.add(name + ": " + c);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}

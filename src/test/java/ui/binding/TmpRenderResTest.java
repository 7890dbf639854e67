package ui.binding;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpRenderResTest {
    private void shot(Activity a, View v, String file) throws Exception {
        a.setContentView(v);
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void render() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).create().start().resume().get();
        a.setTheme(net.belvavio.browser.R.style.AppTheme);
        a.getTheme().applyStyle(net.belvavio.browser.R.style.AppTheme, true);
        shot(a, BrowserBinding.inflate(a.getLayoutInflater()).getRoot(), "/tmp/res_browser.png");
        shot(a, a.getLayoutInflater().inflate(net.belvavio.browser.R.layout.terms_agreement, null), "/tmp/res_terms.png");
        FrameLayout f = new FrameLayout(a);
        f.addView(MenuBinding.inflate(a.getLayoutInflater(), f, false).getRoot());
        shot(a, f, "/tmp/res_menu.png");
        shot(a, a.getLayoutInflater().inflate(net.belvavio.browser.R.layout.locker, null), "/tmp/res_locker.png");
    }
}

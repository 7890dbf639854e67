package shopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import stubs.server.LocalFileServer;
import stubs.shopping.ShoppingStubServer;

@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {
    private ShoppingStubServer server;
    private LocalFileServer lists;

    @Before
    public void setUp() throws Exception {
        server = new ShoppingStubServer(Paths.get("stubs/data/shopping.json"));
        // pages another test left stacked over the tabs (its activity was not destroyed)
        MainActivity.stackDepth = 0;
        app.ui.ScreenStack.clear();
        System.setProperty("shopping.server", server.baseUrl());
        lists = new LocalFileServer();
        System.setProperty("adfilter.server", lists.url("/"));
    }

    @After
    public void tearDown() {
        System.clearProperty("shopping.server");
        System.clearProperty("adfilter.server");
        server.close();
        lists.close();
    }

    /** Waits for the page's background requests and their posts to the UI thread. */
    private static void settle(RecyclerView list, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((list.getAdapter() == null || list.getAdapter().getItemCount() < count) && System.currentTimeMillis() < end);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static String names(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            sb.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.productName)).getText()).append('|');
        }
        return sb.toString();
    }

    /** Starts the program through the terms screen and opens the shopping page; returns the window's root. */
    private static View openShopping() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.widget.CheckBox) main.findViewById(R.id.terms_check)).performClick();
        main.findViewById(R.id.terms_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        new ShoppingFragment(main).attachView();
        return main.getWindow().getDecorView();
    }

    @Test
    public void homeSearchAndSortThroughTheServer() throws Exception {
        View root = openShopping();
        RecyclerView home = root.findViewById(R.id.homeList);
        // home: the two home categories, then the adpick category
        settle(home, 3);
        assertEquals(3, home.getAdapter().getItemCount());

        // search: the server filters by the keyword's words and ranks by words matched; search results come first
        ((TextView) root.findViewById(R.id.searchInput)).setText("blue shoes");
        root.findViewById(R.id.searchButton).performClick();
        RecyclerView results = root.findViewById(R.id.resultList);
        settle(results, 3);
        assertEquals("Running Shoes Blue|Trail Shoes Blue Edition|Blue Water Bottle|", names(results));

        // sort by price, both ways, and back to the server order
        root.findViewById(R.id.sortPriceAsc).performClick();
        settle(results, 3);
        assertEquals("Blue Water Bottle|Running Shoes Blue|Trail Shoes Blue Edition|", names(results));
        root.findViewById(R.id.sortPriceDesc).performClick();
        settle(results, 3);
        assertEquals("Trail Shoes Blue Edition|Running Shoes Blue|Blue Water Bottle|", names(results));
        root.findViewById(R.id.sortScore).performClick();
        settle(results, 3);
        assertEquals("Running Shoes Blue|Trail Shoes Blue Edition|Blue Water Bottle|", names(results));
    }

    private long searches() {
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.contains("shop_search")).count();
        }
    }

    @Test
    public void aSecondSearchShowsOnlyItsOwnResults() throws Exception {
        View root = openShopping();
        settle(root.findViewById(R.id.homeList), 3);
        // the user searches, then corrects the keyword before the first answers arrive
        TextView input = root.findViewById(R.id.searchInput);
        input.setText("blue shoes");
        root.findViewById(R.id.searchButton).performClick();
        input.setText("mug");
        root.findViewById(R.id.searchButton).performClick();
        RecyclerView results = root.findViewById(R.id.resultList);
        // all four answers are served, and what they post to the UI thread has run
        for (int i = 0; i < 200 && searches() < 4; i++) Thread.sleep(50);
        for (int i = 0; i < 10; i++) settle(results, 1);
        assertEquals("Ceramic Mug Set|", names(results));
    }
}

package shopping;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.shopping.ShoppingStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShoppingApiTest {
    private ShoppingStubServer server;

    @Before
    public void setUp() throws Exception {
        server = new ShoppingStubServer(Paths.get("stubs/data/shopping.json"));
        System.setProperty("shopping.server", server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("shopping.server");
        server.close();
    }

    private static String names(String json) throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray groups = new JSONArray(json);
        for (int i = 0; i < groups.length(); i++) {
            JSONArray products = groups.getJSONObject(i).getJSONArray("products");
            for (int j = 0; j < products.length(); j++) {
                sb.append(products.getJSONObject(j).getString("productName")).append('|');
            }
        }
        return sb.toString();
    }

    @Test
    public void homeAndSearchComeFromTheServer() throws Exception {
        assertEquals(2, new JSONArray(ShoppingApi.fetchHomeProducts()).length());
        assertEquals("Blue Water Bottle|Trail Shoes Blue Edition|", names(ShoppingApi.fetchHomeAdpicks()));
        // keyword words are matched in product names; more matched words come first
        assertEquals("Running Shoes Blue|", names(ShoppingApi.searchProducts("blue shoes")));
        assertEquals("Trail Shoes Blue Edition|Blue Water Bottle|", names(ShoppingApi.searchAdpick("blue shoes")));
        assertEquals("", names(ShoppingApi.searchProducts("piano")));
        assertEquals("/shopping/shop_search.php?keyword=blue+shoes&source=adpick", server.requests.get(3));
    }
}

/*
 * Fetches raw JSON text for the home lists and for keyword searches from one shopping server, each
 * method issuing a blocking GET and returning the body. A failed status or a missing body yields
 * an empty string instead of an error, while network failures surface as IOException. Callers run
 * these methods on a background pool and parse the text afterwards.
 */
package shopping;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * 쇼핑 서버 API 호출
 */
public class ShoppingApi {

    private static final String BASE_URL = "https://shop.example/shopping/";

    /**
     * The "shopping.server" system property replaces the base (runs and tests use a server on this
     * machine).
     */
    private static String baseUrl() {
        // Paths are appended directly, so an override must end with a slash, just like the
        // default.
        return System.getProperty("shopping.server", BASE_URL);
    }

    /** 홈 상품 조회 */
    public static String fetchHomeProducts() throws IOException {
        OkHttpClient client = new OkHttpClient();
        Response res = client.newCall(new Request.Builder()
                .url(baseUrl() + "shop_home.php?type=home")
                .get()
                .build()).execute();
        String body = res.isSuccessful() && res.body() != null ? res.body().string() : "";
        res.close();
        return body;
    }

    /** 홈 애드픽 상품 조회 */
    public static String fetchHomeAdpicks() throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(12L, TimeUnit.SECONDS).build();
        Response res = client.newCall(new Request.Builder()
                .url(baseUrl() + "shop_home.php?type=home_adpick")
                .get()
                .build()).execute();
        String body = res.isSuccessful() && res.body() != null ? res.body().string() : "";
        res.close();
        return body;
    }

    /** 상품 검색 */
    public static String searchProducts(String keyword) throws IOException {
        // URLEncoder uses form encoding, so "red shoes" is sent as "red+shoes" and non-ASCII text
        // is sent as UTF-8 percent escapes.
        String encoded = URLEncoder.encode(keyword, "UTF-8");
        OkHttpClient client = new OkHttpClient();
        Response res = client.newCall(new Request.Builder()
                .url(baseUrl() + "shop_search.php?keyword=" + encoded)
                .get()
                .build()).execute();
        String body = res.isSuccessful() && res.body() != null ? res.body().string() : "";
        res.close();
        return body;
    }

    /** 애드픽 검색 */
    public static String searchAdpick(String keyword) throws IOException {
        String encoded = URLEncoder.encode(keyword, "UTF-8");
        OkHttpClient client = new OkHttpClient();
        Response res = client.newCall(new Request.Builder()
                .url(baseUrl() + "shop_search.php?keyword=" + encoded + "&source=adpick")
                .get()
                .build()).execute();
        String body = res.isSuccessful() && res.body() != null ? res.body().string() : "";
        res.close();
        return body;
    }
}

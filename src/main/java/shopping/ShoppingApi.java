package shopping;

import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * 쇼핑 서버 API 호출
 */
public class ShoppingApi {

    /**
     * Every request path is appended to this base, so the base must end with a slash.
     */
    private static final String BASE_URL = "https://shop.example/shopping/";

    /** 홈 상품 조회 */
    public static String fetchHomeProducts() {
        // This blocks until the response arrives, so callers run it on a background executor.
        HttpClient client = new HttpClient();
        HttpResponse res = client.newCall(new HttpRequest.HttpRequestBuilder()
                .url(BASE_URL + "shop_home.php?type=home")
                .get()
                .build()).execute();
        // A failed status or missing body yields an empty string, which the JSON parsers turn into
        // an empty list.
        String body = res.isSuccessful() && res.body() != null ? res.body().string() : "";
        res.close();
        return body;
    }

    /** 홈 애드픽 상품 조회 */
    public static String fetchHomeAdpicks() {
        // Only this request sets a 12 second timeout; the others use the client's defaults.
        HttpClient client = new HttpClient.HttpClientBuilder()
                .timeout(12L, TimeUnit.SECONDS).build();
        HttpResponse res = client.newCall(new HttpRequest.HttpRequestBuilder()
                .url(BASE_URL + "shop_home.php?type=home_adpick")
                .get()
                .build()).execute();
        String body = res.isSuccessful() && res.body() != null ? res.body().string() : "";
        res.close();
        return body;
    }

    /** 상품 검색 */
    public static String searchProducts(String keyword) throws UnsupportedEncodingException {
        // Form encoding turns spaces into '+', so "blue shoes" is sent as "blue+shoes". UTF-8 is
        // always available in Java, so the declared exception does not occur in practice.
        String encoded = URLEncoder.encode(keyword, "UTF-8");
        HttpClient client = new HttpClient();
        HttpResponse res = client.newCall(new HttpRequest.HttpRequestBuilder()
                .url(BASE_URL + "shop_search.php?keyword=" + encoded)
                .get()
                .build()).execute();
        String body = res.isSuccessful() && res.body() != null ? res.body().string() : "";
        res.close();
        return body;
    }

    /** 애드픽 검색 */
    public static String searchAdpick(String keyword) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(keyword, "UTF-8");
        HttpClient client = new HttpClient();
        // This uses the same search endpoint as searchProducts; the source parameter is the only
        // difference.
        HttpResponse res = client.newCall(new HttpRequest.HttpRequestBuilder()
                .url(BASE_URL + "shop_search.php?keyword=" + encoded + "&source=adpick")
                .get()
                .build()).execute();
        String body = res.isSuccessful() && res.body() != null ? res.body().string() : "";
        res.close();
        return body;
    }
}

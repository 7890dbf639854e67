/*
 * Runs the shopping screen: a vertical home list of categories and a two-column grid of search
 * results, with only one of them visible at a time. onAttached wires the controls and starts
 * loadHome, which fetches two category sets in parallel on a shared pool and merges them on the UI
 * thread. Search does the same with two product queries. The shared lists and the generation
 * counter are touched only in UI handlers or runOnUiThread callbacks, and createView must run
 * before onAttached because every method reads binding.
 */
package shopping;

import app.ui.ScreenHost;

import app.shared.GeneralUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import net.belvavio.browser.MainActivity;

import net.belvavio.browser.it.etc.RequestHeaderCache;

import ui.binding.ShoppingBinding;

import org.json.JSONArray;
import org.json.JSONObject;

/** 쇼핑 홈과 검색 결과 화면 */
public class ShoppingFragment extends ScreenHost {
    /**
     * Filled by the two search responses and cleared at the start of each search; mergeResults
     * concatenates them with search results first.
     */
    private final List<Product> searchResults = new ArrayList<>();
    private final List<Product> adpickResults = new ArrayList<>();
    /**
     * Replaced rather than mutated on each merge. In SCORE order, cards keep this merged server
     * order.
     */
    private List<Product> displayedProducts = new ArrayList<>();
    /**
     * One of SCORE, PRICE_ASC or PRICE_DESC; every new search resets it to SCORE.
     */
    private String sortOrder = "SCORE";
    /** Incremented per search and on return to home; responses from an older value are dropped. */
    private int searchGeneration;
    /**
     * Home and adpick categories are kept apart, so each response replaces only its own set while
     * the combined list always shows home categories first.
     */
    private final List<Category> homeCategories = new ArrayList<>();
    private final List<Category> adpickCategories = new ArrayList<>();
    private final Activity activity;
    private ShoppingBinding binding;

    public ShoppingFragment(ComponentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Re-highlights the buttons and rebuilds the grid from displayedProducts without refetching
     * anything.
     */
    private void setSortOrder(String order) {
        sortOrder = order;
        updateSortButtons();
        refreshProductList();
    }

    // ── 유틸리티 ──

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Used only for sorting. A price with no digits, or one too large for a long, ranks as 0 and
     * so sorts first in ascending order.
     */
    private long parsePrice(String price) {
        try {
            return Long.parseLong(price.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    // ── 데이터 로드 & 표시 ──

    private void loadHome() {
        // Both tasks capture the same adapter, so whichever response arrives second replaces the
        // list with both sets.
        CategoryAdapter adapter = new CategoryAdapter(activity);
        binding.homeList.setAdapter(adapter);
        ThreadPoolExecutor executor = RequestHeaderCache.executor;
        executor.execute(() -> {
            try {
                List<Category> categories = parseCategories(ShoppingApi.fetchHomeProducts());
                activity.runOnUiThread(() -> {
                    homeCategories.clear();
                    homeCategories.addAll(categories);
                    updateHomeAdapter(adapter);
                });
            } catch (Exception ignored) {}
        });
        // loadHome runs on the UI thread, so callbacks posted by runOnUiThread run only after it
        // returns, and the spinner is always shown before either task can hide it. Only the adpick
        // request controls the spinner; a failed home request is dropped silently.
        binding.progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            try {
                List<Category> categories = parseCategories(ShoppingApi.fetchHomeAdpicks());
                activity.runOnUiThread(() -> {
                    adpickCategories.clear();
                    adpickCategories.addAll(categories);
                    updateHomeAdapter(adapter);
                    binding.progress.setVisibility(View.GONE);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> binding.progress.setVisibility(View.GONE));
            }
        });
    }

    /**
     * A category without a products array is skipped. Each product's mall defaults to a fixed
     * label when the category source matches, and to empty otherwise. A malformed entry stops
     * parsing and returns the categories completed so far; unparsable text yields an empty list.
     */
    private List<Category> parseCategories(String json) {
        List<Category> categories = new ArrayList<>();
        try {
            JSONArray cateArray = new JSONArray(json);
            for (int i = 0; i < cateArray.length(); i++) {
                JSONObject cateObj = cateArray.getJSONObject(i);
                String name = cateObj.optString("category", "");
                String source = cateObj.optString("source", "");
                String sourceMall = "coupang".equals(source) ? "쿠팡" : "";
                JSONArray items = cateObj.optJSONArray("products");
                if (items == null) continue;
                List<Product> products = new ArrayList<>();
                for (int j = 0; j < items.length(); j++) {
                    JSONObject obj = items.getJSONObject(j);
                    String mall = obj.optString("mall", sourceMall);
                    boolean isRocket = obj.optBoolean("isRocket", false);
                    // optInt accepts numbers or numeric strings and gives 0 when the field is
                    // absent, so a productPrice of 12900 is stored as "12900".
                    products.add(new Product(
                            obj.optString("productName", ""),
                            String.valueOf(obj.optInt("productPrice", 0)),
                            obj.optString("productImage", ""),
                            obj.optString("mallIcon", ""),
                            obj.optString("productUrl", ""),
                            mall, isRocket
                    ));
                }
                categories.add(new Category(name, products));
            }
        } catch (Exception ignored) {}
        return categories;
    }

    /**
     * Flattens every group into one product list. A group's own mall takes precedence, the fixed
     * label is used only when that mall is empty and the source matches, and a product-level mall
     * overrides both.
     */
    private List<Product> parseProducts(String json) {
        List<Product> products = new ArrayList<>();
        try {
            JSONArray root = new JSONArray(json);
            for (int i = 0; i < root.length(); i++) {
                JSONObject cateObj = root.getJSONObject(i);
                String mall = cateObj.optString("mall", "");
                String source = cateObj.optString("source", "");
                if (mall.isEmpty() && "coupang".equals(source)) mall = "쿠팡";
                JSONArray items = cateObj.optJSONArray("products");
                if (items == null) continue;
                for (int j = 0; j < items.length(); j++) {
                    JSONObject obj = items.getJSONObject(j);
                    String productMall = obj.optString("mall", mall);
                    boolean isRocket = obj.optBoolean("isRocket", false);
                    products.add(new Product(
                            obj.optString("productName", ""),
                            String.valueOf(obj.optInt("productPrice", 0)),
                            obj.optString("productImage", ""),
                            obj.optString("mallIcon", ""),
                            obj.optString("productUrl", ""),
                            productMall, isRocket
                    ));
                }
            }
        } catch (Exception ignored) {}
        return products;
    }

    // ── 검색 ──

    private void search() {
        String keyword = binding.searchInput.getText().toString().trim();
        // An empty or blank keyword returns to home instead of searching, which also invalidates
        // any search still in flight.
        if (keyword.isEmpty()) {
            showHome();
            return;
        }
        hideKeyboard();
        searchResults.clear();
        adpickResults.clear();
        sortOrder = "SCORE";
        updateSortButtons();
        // Each task captures this value, and a response is applied only if no newer search or
        // return to home has bumped the counter since. Starting from 0, searching "A" and then "B"
        // gives A's late results 1 while the counter is 2, so they are discarded.
        final int generation = ++searchGeneration;
        ThreadPoolExecutor executor = RequestHeaderCache.executor;
        executor.execute(() -> {
            try {
                List<Product> results = parseProducts(ShoppingApi.searchProducts(keyword));
                activity.runOnUiThread(() -> {
                    if (generation != searchGeneration) return;
                    searchResults.addAll(results);
                    mergeResults();
                    // Whichever query answers first shows a partial grid; the second re-merges
                    // both lists, so each response is added once.
                    showResults();
                });
            } catch (Exception ignored) {}
        });
        binding.progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            try {
                List<Product> results = parseProducts(ShoppingApi.searchAdpick(keyword));
                activity.runOnUiThread(() -> {
                    if (generation == searchGeneration) {
                        adpickResults.addAll(results);
                        mergeResults();
                        showResults();
                    }
                    // Hidden whether or not the response was current, and on failure too.
                    binding.progress.setVisibility(View.GONE);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> binding.progress.setVisibility(View.GONE));
            }
        });
    }

    // ── UI 헬퍼 ──

    private void updateHomeAdapter(CategoryAdapter adapter) {
        List<Category> all = new ArrayList<>();
        all.addAll(homeCategories);
        all.addAll(adpickCategories);
        adapter.setCategories(all);
    }

    private void mergeResults() {
        displayedProducts = new ArrayList<>();
        displayedProducts.addAll(searchResults);
        displayedProducts.addAll(adpickResults);
        refreshProductList();
    }

    private void setSortHighlight(TextView tv, boolean active) {
        tv.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        tv.setAlpha(active ? 1f : 0.5f);
    }

    private void showHome() {
        // Bumping the generation here stops pending search responses from switching the screen
        // back to results.
        searchGeneration++;
        binding.homeList.setVisibility(View.VISIBLE);
        binding.resultList.setVisibility(View.GONE);
        binding.sortBar.setVisibility(View.GONE);
    }

    private void showResults() {
        binding.homeList.setVisibility(View.GONE);
        binding.resultList.setVisibility(View.VISIBLE);
        binding.sortBar.setVisibility(View.VISIBLE);
    }

    private void refreshProductList() {
        // Sorting works on a copy, and Collections.sort is stable, so equal prices keep the merged
        // order. The new adapter is compact, which gives grid cards with the badge enabled.
        List<Product> sorted = new ArrayList<>(displayedProducts);
        if ("PRICE_ASC".equals(sortOrder)) {
            Collections.sort(sorted, (first, second) -> Long.compare(parsePrice(first.getPrice()), parsePrice(second.getPrice())));
        } else if ("PRICE_DESC".equals(sortOrder)) {
            Collections.sort(sorted, (first, second) -> Long.compare(parsePrice(second.getPrice()), parsePrice(first.getPrice())));
        }
        binding.resultList.setAdapter(new ProductAdapter(sorted, activity, true));
    }

    private void updateSortButtons() {
        setSortHighlight(binding.sortScore, "SCORE".equals(sortOrder));
        setSortHighlight(binding.sortPriceAsc, "PRICE_ASC".equals(sortOrder));
        setSortHighlight(binding.sortPriceDesc, "PRICE_DESC".equals(sortOrder));
    }

    // ── ScreenHost 오버라이드 ──

    @Override
    public boolean handleBack() {
        // From results, back returns to home, clears the query and reports false; from home, it
        // closes the screen and reports true.
        if (binding.resultList.getVisibility() == View.VISIBLE) {
            showHome();
            binding.searchInput.setText("");
            return false;
        }
        closeWithResult();
        return true;
    }

    @Override
    public View createView() {
        binding = ShoppingBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void closeWithResult() {
        super.closeWithResult();
        // Flags the main activity to refresh, then detaches both adapters from the lists.
        MainActivity.refreshOnResume = true;
        binding.homeList.setAdapter(null);
        binding.resultList.setAdapter(null);
    }

    @Override
    public void onAttached() {
        // Swaps the root's first two children by removing them and re-adding them in reverse
        // order; the root needs at least two children.
        if (MainActivity.reverseLayout) {
            ViewGroup root = binding.getRoot();
            View col0 = root.getChildAt(0);
            View col1 = root.getChildAt(1);
            root.removeView(col0);
            root.removeView(col1);
            root.addView(col1);
            root.addView(col0);
        }
        GeneralUtils.applyTypefaceToTextViews(binding.getRoot());

        binding.homeList.setLayoutManager(new LinearLayoutManager(activity));
        binding.resultList.setLayoutManager(new GridLayoutManager(activity, 2));
        float density = activity.getResources().getDisplayMetrics().density;
        // Each cell gets a 6dp margin on every side, inside 8dp of list padding. At density 2 that
        // is 12px per side, so neighboring cards sit 24px apart and 28px from the list edge.
        final int margin = (int)(6 * density);
        binding.resultList.setPadding((int)(8*density), (int)(8*density), (int)(8*density), (int)(8*density));
        binding.resultList.setClipToPadding(false);
        binding.resultList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(margin, margin, margin, margin);
            }
        });
        binding.searchButton.setOnClickListener(v -> search());
        // Consumes only the keyboard search action; other actions return false and keep their
        // default handling.
        binding.searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
        binding.sortScore.setOnClickListener(v -> setSortOrder("SCORE"));
        binding.sortPriceAsc.setOnClickListener(v -> setSortOrder("PRICE_ASC"));
        binding.sortPriceDesc.setOnClickListener(v -> setSortOrder("PRICE_DESC"));

        // Runs last, after both lists have layout managers, because the home adapter is attached
        // inside loadHome.
        loadHome();
    }
}

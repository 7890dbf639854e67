/*
 * Shows the main settings list and opens a detail page for each row. onCreate builds SettingItem
 * rows, each tagged with a key. onItemClick maps the key to a numeric page id, and openPage turns
 * the id into a fragment through createPage and pushes it onto the PageStack inside the setView
 * frame. Back first lets the page at the top handle it, then pops the page and refreshes the
 * homepage summary; with nothing stacked, it returns resultIntent with RESULT_OK. The static
 * helpers formatSiteName and applyWindowTheme shorten row summaries and theme windows, the latter
 * also for SecurityActivity.
 */
package net.belvavio.browser;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;

import java.util.ArrayList;

import net.belvavio.browser.w9.SettingAdapter;
import net.belvavio.browser.w9.SettingItem;
import net.belvavio.browser.x9.AppFlags;
import net.belvavio.browser.y9.i0.Page;
import net.belvavio.browser.y9.i0.PageStack;
import net.belvavio.browser.y9.n0.EngineFragment;
import net.belvavio.browser.y9.n0.FontFragment;
import net.belvavio.browser.y9.n0.GestureFragment;
import net.belvavio.browser.y9.n0.HomepageFragment;
import net.belvavio.browser.y9.n0.InfoFragment;
import net.belvavio.browser.y9.n0.LanguageFragment;
import net.belvavio.browser.y9.n0.NavBarFragment;
import net.belvavio.browser.y9.n0.SponsorFragment;
import net.belvavio.browser.y9.n0.SponsorPaymentFragment;
import net.belvavio.browser.y9.n0.SuggestionFragment;
import net.belvavio.browser.y9.n0.ThemeFragment;
import net.belvavio.browser.y9.n0.WebFragment;
import net.belvavio.browser.z9.ViewCapture;

public class SettingActivity extends ComponentActivity implements AdapterView.OnItemClickListener {
    private PageStack pageStack;
    private SettingAdapter settingsAdapter;
    /**
     * Empty until onCreate reads the locale's language code; getLanguage returns this value.
     */
    private String language = "";
    /**
     * Returned to the caller with RESULT_OK only when Back is pressed with no page stacked.
     */
    public Intent resultIntent;
    /**
     * Taken from the launching intent's url extra, so it may be null. It is handed to the homepage
     * page as its url argument.
     */
    private String startUrl;
    private TextView titleView;
    /**
     * Starts at -1 so the first page is tagged 0; every push gets a new tag.
     */
    private int pageCounter = -1;

    /**
     * Row order matters: index 0 must stay the homepage row, which onBackPressed updates by
     * position.
     */
    private final ArrayList<SettingItem> settingItems;
    public final ActivityResultHelper<Intent, ActivityResult> resultHelper;

    public SettingActivity() {
        resultHelper = ActivityResultHelper.register(this);
        ViewCapture.attach(this);
        settingItems = new ArrayList<>();
    }

    public static String formatSiteName(String siteUrl) {
        String processedText = siteUrl
                .replaceAll("\\.[a-z]{2,3}/.*$", "")      // Remove domain extension and path
                .replaceAll("http[s]?://.*\\.", "")       // Remove subdomain
                .replaceAll("http[s]?://", "");           // Remove protocol
        return processedText.substring(0, 1).toUpperCase() + processedText.substring(1);
    }

    @SuppressLint("InlinedApi")
    protected static void applyWindowTheme(Window window) {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.setStatusBarColor(MainActivity.helper.getAttrColor(R.attr.addAppbarBackground));
        window.setNavigationBarColor(Color.BLACK);
    }

    /**
     * Pushes the page under the next counter value, adds it to setView tagged with that value, and
     * commits.
     */
    private void openPage(int pageTypeId) {
        Page page = createPage(pageTypeId);
        pageStack.push(++pageCounter, false);
        pageStack.add(R.id.setView, page, String.valueOf(pageCounter));
        pageStack.commit();
    }

    /**
     * An unknown id returns null, and openPage would pass that null on unchecked, so only the ids
     * below may be used. Only the homepage page (10) receives arguments.
     */
    private Page createPage(int pageTypeId) {
        Page page = null;
        Bundle pageArgs = new Bundle();
        switch (pageTypeId) {
            case 10:
                page = new HomepageFragment();
                pageArgs.putString("url", startUrl);
                page.setArguments(pageArgs);
                break;
            case 20:
                page = new EngineFragment();
                break;
            case 30:
                page = new NavBarFragment();
                break;
            case 40:
                page = new GestureFragment();
                break;
            case 50:
                page = new FontFragment();
                break;
            case 60:
                page = new WebFragment();
                break;
            case 70:
                page = new InfoFragment();
                break;
            case 90:
                page = new LanguageFragment();
                break;
            case 100:
                page = new ThemeFragment();
                break;
            case 110:
                page = new SuggestionFragment();
                break;
            case 120:
                page = new SponsorFragment();
                break;
            case 200:
                page = new SponsorPaymentFragment();
                break;
        }
        return page;
    }

    /**
     * Starts this app's own MainActivity by explicit class name with a view intent for the help
     * address, then closes settings.
     */
    private void openHelpSite() {
        Intent helpIntent = new Intent(Intent.ACTION_VIEW);
        helpIntent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
        helpIntent.setData(Uri.parse("https://community.example/help"));
        startActivity(helpIntent);
        finish();
    }

    // Event handlers
    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * If no app handles the market scheme, the exception is swallowed and the tap does nothing.
     */
    private void openRatingMarket() {
        try {
            Intent ratingIntent = new Intent(Intent.ACTION_VIEW);
            ratingIntent.setData(Uri.parse("market://details?id=net.belvavio.browser"));
            startActivity(ratingIntent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Public shortcut to the payment page (200), opened the same way a row tap opens a page.
     */
    public void openDonate() {
        openPage(200);
    }

    /**
     * Public shortcut to the sponsor list (120), the same page the sponsor row opens.
     */
    public void openSponsorList() {
        openPage(120);
    }

    @Override
    public void onBackPressed() {
        // The page at index 0 gets the first chance at Back: a true result from handleBack means
        // it used the event and nothing is popped. FontFragment's handleBack takes an argument,
        // which is passed as null.
        if (pageStack.getPages().size() > 0) {
            Page topPage = (Page) pageStack.getPages().get(0);
            if (topPage instanceof NavBarFragment) {
                if (((NavBarFragment) topPage).handleBack()) return;
            } else if (topPage instanceof GestureFragment) {
                if (((GestureFragment) topPage).handleBack()) return;
            } else if (topPage instanceof HomepageFragment) {
                if (((HomepageFragment) topPage).handleBack()) return;
            } else if (topPage instanceof FontFragment) {
                if (((FontFragment) topPage).handleBack(null)) return;
            }
        }
        // Depth 1 means the page being removed is the last one, so the title goes back to the main
        // settings title.
        if (pageStack.getPages().size() > 0) {
            if (pageStack.getDepth() == 1)
                titleView.setText(R.string.set);
            Page previousPage = pageStack.getCurrentPage();
            if (previousPage != null) {
                pageStack.remove(previousPage);
                pageStack.commit();
                pageStack.popBackStack(previousPage.getPageTag());
            }
            ((SettingItem) settingsAdapter.getItems().get(0)).setSummary(MainActivity.helper.getHomepage());
            settingsAdapter.notifyDataSetChanged();
        } else {
            // Only when no page is left is the result returned and the activity closed.
            setResult(RESULT_OK, resultIntent);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme choice matches SecurityActivity: mode 2 or the black flag gives the black
        // theme with window theming, mode 0 gives white, any other value gives dark, all before
        // super.onCreate.
        if (AppFlags.blackMode || MainActivity.themeMode == 2) {
            setTheme(R.style.BlackTheme);
            applyWindowTheme(getWindow());
        } else
            setTheme(MainActivity.themeMode == 0 ? R.style.AppThemeWhite : R.style.DarkTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_main);

        resultIntent = new Intent();
        pageStack = new PageStack(this);
        titleView = findViewById(R.id.settingTitle);
        FrameLayout backButton = findViewById(R.id.backBox);
        backButton.setOnClickListener(this::onBackClick);
        if (ViewCapture.isRtl())
            findViewById(R.id.backBoxIcon).setRotationY(180);

        SettingItem homepageMenu = new SettingItem(getString(R.string.homepage), "homepage");
        homepageMenu.setIconAttr(R.attr.setHome);
        homepageMenu.setSummary(MainActivity.helper.getHomepage());
        settingItems.add(homepageMenu);

        SettingItem engineMenu = new SettingItem(getString(R.string.search_engine), "engine");
        engineMenu.setIconAttr(R.attr.setEngine);
        // The engine row shows the search URL shortened by formatSiteName.
        engineMenu.setSummary(formatSiteName(MainActivity.helper.getSearchEngineUrl()));
        settingItems.add(engineMenu);

        SettingItem suggestionMenu = new SettingItem(getString(R.string.searchCompletion), "suggestion");
        suggestionMenu.setIconAttr(R.attr.setAuto);
        settingItems.add(suggestionMenu);

        // The key is empty, so onItemClick matches nothing for this row; it only toggles the
        // wifeSwitch preference.
        SettingItem wifeMenu = new SettingItem(getString(R.string.only_wifi), "");
        wifeMenu.setIconAttr(R.attr.setWiFi);
        wifeMenu.setChecked(MainActivity.helper.isPrefEnabled("wifeSwitch"));
        wifeMenu.setOnCheckedChangeListener((buttonView, isChecked) ->
              MainActivity.helper.putBooleanPref("wifeSwitch", isChecked));
        settingItems.add(wifeMenu);

        SettingItem gestureMenu = new SettingItem(getString(R.string.gesture), "gesture");
        gestureMenu.setIconAttr(R.attr.setGesture);
        settingItems.add(gestureMenu);

        SettingItem barMenu = new SettingItem(getString(R.string.set_navigation), "bar");
        barMenu.setIconAttr(R.attr.secBar);
        settingItems.add(barMenu);

        SettingItem webMenu = new SettingItem(getString(R.string.set_browser), "web");
        webMenu.setIconAttr(R.attr.setWeb);
        settingItems.add(webMenu);

        SettingItem fontMenu = new SettingItem(getString(R.string.set_font), "font");
        fontMenu.setIconAttr(R.attr.setFont);
        SettingItem currentFont = MainActivity.helper.getCurrentFont();
        // Without a current font, the summary is empty.
        fontMenu.setSummary(currentFont != null ? currentFont.getTitle() : "");
        settingItems.add(fontMenu);

        SettingItem themeMenu = new SettingItem(getString(R.string.theme), "theme");
        themeMenu.setIconAttr(R.attr.setTheme);
        settingItems.add(themeMenu);

        SettingItem languageMenu = new SettingItem(getString(R.string.language), "language");
        languageMenu.setIconAttr(R.attr.setLanguage);
        settingItems.add(languageMenu);

        SettingItem infoMenu = new SettingItem(getString(R.string.set_info), "info");
        infoMenu.setIconAttr(R.attr.setInfor);
        settingItems.add(infoMenu);

        SettingItem sponsorMenu = new SettingItem(getString(R.string.sponsor), "sponsor");
        sponsorMenu.setIconAttr(R.attr.setSponsor);
        settingItems.add(sponsorMenu);

        SettingItem ratingMenu = new SettingItem(getString(R.string.set_ratting), "ratting");
        ratingMenu.setIconAttr(R.attr.setRating);
        settingItems.add(ratingMenu);

        // The help row exists only for the ko language code, so the length of the list depends on
        // the locale.
        language = ViewCapture.locale.getLanguage();
        if (language.equals("ko")) {
            SettingItem helpMenu = new SettingItem(getString(R.string.help), "help");
            helpMenu.setIconAttr(R.attr.setHelp);
            settingItems.add(helpMenu);
        }

        settingsAdapter = new SettingAdapter(this);
        settingsAdapter.setItems(settingItems);
        ListView settingsListView = findViewById(R.id.setList);
        settingsListView.setAdapter(settingsAdapter);
        // Row clicks go to this activity's own onItemClick.
        settingsListView.setOnItemClickListener(this);
        startUrl = getIntent().getStringExtra("url");
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Dispatches on the row key, not the position, so the locale-dependent help row cannot
        // shift the mapping. Unknown keys, including the empty one, do nothing.
        switch (((SettingItem) settingsAdapter.getItems().get(position)).getKey()) {
            case "homepage":
                openPage(10);
                break;
            case "engine":
                openPage(20);
                break;
            case "bar":
                openPage(30);
                break;
            case "gesture":
                openPage(40);
                break;
            case "font":
                openPage(50);
                break;
            case "web":
                openPage(60);
                break;
            case "info":
                openPage(70);
                break;
            case "theme":
                openPage(100);
                break;
            case "suggestion":
                openPage(110);
                break;
            case "sponsor":
                openPage(120);
                break;
            case "language":
                openPage(90);
                break;
            case "ratting":
                openRatingMarket();
                break;
            case "help":
                openHelpSite();
                break;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (MainActivity.globalStyle != null)
            ViewCapture.applyGlobalStyle(getWindow().getDecorView());

    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns the field itself, so callers see, and can change, the same list that onCreate
     * filled.
     */
    public ArrayList<SettingItem> getSettingItems() {
        return settingItems;
    }}

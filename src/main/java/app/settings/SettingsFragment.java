/*
 * Builds the settings list and carries out each entry: store and system intents, pages opened in
 * the app's own activity, a reset and exit menu, and backup and restore of app data. Backup zips
 * chosen database and preference files in memory, encrypts them when a password is given and
 * writes a .bak file on a background executor. Restore reads a picked .bak file, decrypts it if it
 * has an encrypted header, detects which parts it holds and writes chosen entries over the app's
 * files. Background results reach the main thread as codes sent to uiHandler.
 */
package app.settings;

import translate.TranslateManager;

import app.ui.Settings;

import app.base.BasePage;

import app.ui2.DialogItemView;
import app.ui2.InputItemView;
import app.ui2.RadioItemGroup;
import app.ui2.LoadingOverlayHolder;
import app.ui2.RenameDialog;

import app.shared.GeneralUtils;
import app.shared.AesGcmCodec;
import app.shared.LocaleUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.R;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import app.list.SettingsAdapter;
import touch.RecyclerTouchListener;
import app.list.SettingItem;

import app.history.HistoryDatabase;

import download.DownloadFile;
import androidx.documentfile.provider.DocumentFile;

import androidx.appcompat.view.ContextThemeWrapper;

import app.ui.ScreenHost;

/**
 * Receives taps through RecyclerTouchListener, which calls onItemClick with the adapter position
 * of the touched row.
 */
public class SettingsFragment extends BasePage implements RecyclerTouchListener.ItemClickListener {
    private View recyclerView;
    HomeMenuFragment host;
    /**
     * Created by the first backup or restore that needs it and then reused; MessageHandler
     * dismisses it for every result code, so a message sent before any backup or restore finds it
     * null and skips that step.
     */
    LoadingOverlayHolder loadingDialog;
    private SettingsAdapter settingsAdapter;

    MainActivity activity;

    /**
     * Keys tie each SettingItem to its action in onItemClick; as constant String fields they can
     * serve as switch case labels.
     */
    private final String menuKeyZero = "0";
    private final String menuKeyOne = "1";
    private final String menuKeyTwo = "2";
    private final String menuKeyThree = "3";
    private final String menuKeyFour = "4";
    private final String menuKeyFive = "5";
    private final String menuKeySix = "6";
    private final String menuKeySeven = "7";
    private final String menuKeyEight = "8";
    private final String menuKeyNine = "9";

    // ==================== 生命周期 ====================

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Both version strings fall back to empty text when the try block throws, so the list
        // still builds.
        String appVersionStr = "";

        String webViewVersion = "";
        try {
            appVersionStr = "6.5.5";

            // The WebView version comes from the default user agent: group 2 captures the digits
            // and dots after the Chrome/ token, and with no such token the summary reads Unknown.
            String webViewUA = WebSettings.getDefaultUserAgent(activity);
            Pattern pattern = Pattern.compile("(Chrome/([0-9.]+))");
            Matcher matcher = pattern.matcher(webViewUA);
            webViewVersion = matcher.find() ? matcher.group(2) : "Unknown";
        } catch (Exception ignored) {
            // A failure here also blanks the app version summary, even though it was assigned
            // before the user agent was read.
            appVersionStr = "";
        }
        settingsAdapter = new SettingsAdapter(activity);
        SettingItem applicationVersion = new SettingItem(getString(R.string.applicationVersionTitle), menuKeyZero);
        applicationVersion.setSummary(appVersionStr);
        settingsAdapter.addItem(applicationVersion);

        SettingItem webviewVersion = new SettingItem(getString(R.string.setWebVersion), menuKeyOne);
        webviewVersion.setSummary(webViewVersion);
        settingsAdapter.addItem(webviewVersion);

        settingsAdapter.addItemRes(R.string.defaultBrowser, menuKeyTwo);
        settingsAdapter.addItemRes(R.string.settings, menuKeyThree);

        String termsOfUseTitle = getString(R.string.termsOfUseTitle);
        String privacyPolicyTitle = getString(R.string.privacyPolicyTitle);
        try {
            // Upper-cases only the first character with the app locale, so terms of use becomes
            // Terms of use; an empty title makes substring throw, and the catch leaves any title
            // not yet converted unchanged.
            termsOfUseTitle = termsOfUseTitle.substring(0, 1).toUpperCase(LocaleUtils.locale) + termsOfUseTitle.substring(1);
            privacyPolicyTitle = privacyPolicyTitle.substring(0, 1).toUpperCase(LocaleUtils.locale) + privacyPolicyTitle.substring(1);
        } catch (Exception ignored) {
        }
        settingsAdapter.addItemText(termsOfUseTitle, menuKeyFour);
        settingsAdapter.addItemText(privacyPolicyTitle, menuKeyFive);

        settingsAdapter.addItemRes(R.string.dataSettingTitle, menuKeySix);
        settingsAdapter.addItemRes(R.string.resetTitle, menuKeySeven);
        // onItemClick dispatches on each item's key, not its position, so reordering these calls
        // changes only the layout.
        settingsAdapter.addItemRes(R.string.selfHelpMistakesTitle, menuKeyNine);

        // The list is built in code with the Universal theme wrapper and the theme's launch color
        // as background; the RecyclerView itself is the page's whole view.
        RecyclerView rv = new RecyclerView(new ContextThemeWrapper(activity, R.style.Universal));
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setNestedScrollingEnabled(false);
        rv.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        rv.setBackgroundColor(MainActivity.sessionStore.getThemeData(R.attr.launchColor));
        this.recyclerView = rv;
        rv.setAdapter(settingsAdapter);
        rv.setOnTouchListener(new RecyclerTouchListener(rv, this));
        return recyclerView;
    }

    @Override
    public void removeView() {
        super.removeView();
        // Releases the view tree and drops the reference so the page no longer holds the released
        // views.
        GeneralUtils.releaseViewTree(recyclerView);
        recyclerView = null;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // host is only set in attach, so this call needs attach to have run first.
        this.host.binding.title.setText(R.string.title_settings);
    }

    @Override
    public void attach(ScreenHost screenHost) {
        super.attach(screenHost);
        // Both casts throw ClassCastException unless the screen host is a HomeMenuFragment whose
        // activity is a MainActivity; nearly every other method relies on these two fields.
        host = (HomeMenuFragment) screenHost;
        activity = (MainActivity) screenHost.getActivity();
    }

    // ==================== 接口回调 ====================

    @Override
    public void onItemClick(View view, int position) {
        // The switch covers only the keys added in onCreateView; an item with any other key does
        // nothing.
        String action = settingsAdapter.getItem(position).getKey();
        switch (action) {
            case menuKeyZero:
                openAppStore();
                break;
            case menuKeyOne:
                openWebViewUpdate();
                break;
            case menuKeyTwo:
                openDefaultAppsSettings();
                break;
            case menuKeyThree:
                host.openSection();
                break;
            case menuKeyFour:
                openTerms();
                break;
            case menuKeyFive:
                openPrivacyPolicy();
                break;
            case menuKeySix:
                showDataMenu(getContext());
                break;
            case menuKeySeven:
                showResetDialog(getContext());
                break;
            case menuKeyNine:
                contactWebmaster();
                break;
        }
    }

    // ==================== 事件导航类方法 ====================

    private void openTerms() {

        // Targets MainActivity explicitly so the page opens inside this app rather than through a
        // chooser, passing the host's language as the lng query value; the settings screen then
        // finishes.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(host.getPackageName(), MainActivity.class.getName());
        intent.setData(Uri.parse("https://app.example/terms.html?lng=" + host.getLanguage()));
        launchIntent(intent);
        host.finish();
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(host.getPackageName(), MainActivity.class.getName());
        intent.setData(Uri.parse("https://app.example/privacy.html?lng=" + host.getLanguage() + "&ver=3"));
        launchIntent(intent);
        host.finish();
    }

    private void contactWebmaster() {
        // Korean-language users get a confirmation dialog that opens a support forum page in
        // MainActivity; everyone else gets a mail intent to the webmaster address.
        if (host.getLanguage().equals("ko")) {
            openNaverCafe(host.getActivity());
        } else {
            launchIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:webmaster@app.example")));
        }
    }

    private void openNaverCafe(Context context) {
        RadioItemGroup rig = new RadioItemGroup(context, "네이버 카페에서 문의하기", 100);

        DialogItemView qdv = new DialogItemView(context);
        qdv.setCustomView(rig);
        // The forum page opens only from the dialog's second button, which also finishes the
        // settings screen.
        qdv.setSecondClickListener(v -> {
            qdv.dismiss();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(host.getPackageName(), MainActivity.class.getName());
            intent.setData(Uri.parse("https://forum.example/app-support"));
            launchIntent(intent);
            host.finish();
        });
        qdv.show();
    }

    private void openWebViewUpdate() {
        // On SDK 24 through 28 this entry does nothing; on other levels it sends a market: URI for
        // the WebView package to the store app.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.google.android.webview"));
        // Should launchIntent throw ActivityNotFoundException because no app handles market:
        // links, the tap is silently dropped.
        try {
            launchIntent(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void openAppStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=net.belvavio.browser"));
        try {
            launchIntent(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void openDefaultAppsSettings() {
        Intent intent;
        // SDK 24 and later open the system default-apps screen; older versions send a browsable
        // view of the home URL to the platform's internal chooser, which lists the apps able to
        // handle it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(Settings.getHomeUrl()));
            intent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
        }
        // Any failure to start either intent is ignored, leaving the settings list as it was.
        try {
            launchIntent(intent);
        } catch (Exception ignored) {
        }
    }

    // ==================== 초기화 / 재설정 ====================

    private void showResetDialog(Context context) {
        // getOption(0) is the entry the group was built with, labelled from the cancel string;
        // three more follow for close, reset and exit. The second button acts on whichever is
        // checked, and any state with none of the first three checked runs the exit branch.
        RadioItemGroup group = new RadioItemGroup(context, android.R.string.cancel, 200);
        RadioButton closeRadio = group.getOption(0);
        RadioButton perRadio = group.addOptionRes(R.string.close);
        RadioButton resetRadio = group.addOptionRes(R.string.setReset);
        group.addOptionRes(R.string.macroExit);
        DialogItemView qdv = new DialogItemView(context);
        qdv.setCustomView(group);
        qdv.setSecondClickListener(v -> {
            if (closeRadio.isChecked()) {
                qdv.dismiss();
            } else if (perRadio.isChecked()) {
                // The option labelled with the close string clears the per-exit and perSecret
                // flags and returns RESULT_OK without the finish extra that reset adds.
                Settings.setPerExit(false);
                Settings.putBoolean("perSecret", false);
                host.setResult(Activity.RESULT_OK, host.intent);
                host.finish();
            } else if (resetRadio.isChecked()) {
                // Reset and exit each ask for a second confirmation through showButtonDialog
                // before acting.
                DialogItemView dialog = new DialogItemView(context, 2131886288);
                showButtonDialog(dialog, R.string.setReset, v2 -> {
                    dialog.dismiss();
                    qdv.dismiss();
                    // The ads count and saved-pages flag are read before the value preferences are
                    // cleared and written back afterwards so they survive the reset; pageUpdate0
                    // is set to true and translation state is deleted too.
                    int adsCount = Settings.getAdsCount();
                    boolean homeSaveIsOn = Settings.hasSavedPages();
                    SharedPreferences sp = context.getSharedPreferences("value", Context.MODE_PRIVATE);
                    sp.edit().clear().apply();
                    Settings.setPageMain(homeSaveIsOn);
                    Settings.putBoolean("pageUpdate0", true);
                    Settings.setAdsCount(adsCount);
                    TranslateManager.deleteState(activity);
                    // The finish extra with RESULT_OK is the same signal MessageHandler sends
                    // after a completed restore.
                    host.intent.putExtra("finish", true);
                    host.setResult(Activity.RESULT_OK, host.intent);
                    host.finish();
                });
            } else {
                DialogItemView dialog = new DialogItemView(context, 2131886288);
                showButtonDialog(dialog, R.string.macroExit, v3 -> {
                    // Exit runs on the background executor: it deletes the contents of the app's
                    // data directory, closes every activity in the task and ends the process with
                    // status 0.
                    RequestHeaderCache.executor.execute(() -> {
                        clearAppCache(context);
                        activity.finishAffinity();
                        System.exit(0);
                    });
                });
            }
        });
        qdv.show();
    }

    /**
     * Also used by MessageHandler: sets the message, wires onConfirm to the first button and a
     * plain dismiss to the second, then shows the dialog; onConfirm must dismiss the dialog itself
     * when it should close.
     */
    final void showButtonDialog(DialogItemView dialog, int messageRes, View.OnClickListener onConfirm) {
        dialog.setMessageRes(messageRes);
        dialog.setClickListeners(onConfirm, v -> dialog.dismiss());
        dialog.show();
    }

    private void clearAppCache(Context context) {
        // The parent of the cache directory is the app's data directory, so every entry under it
        // is deleted, the cache directory included. A failure in one top-level entry does not stop
        // the others, since deleteRecursive's result is ignored.
        String filesPath = context.getCacheDir().getParent();
        if (filesPath == null) return;
        File fileDir = new File(filesPath);
        if (!fileDir.exists()) return;
        String[] list = fileDir.list();
        if (list == null) return;
        for (String file : list) {
            deleteRecursive(new File(fileDir, file));
        }
    }

    /**
     * Deletes depth-first because File.delete removes only empty directories. It returns false at
     * the first child that cannot be deleted, leaving that directory's remaining children and the
     * directory itself in place; a null listing falls through to a plain delete attempt.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) return false;
        if (fileOrDirectory.isDirectory()) {
            String[] list = fileOrDirectory.list();
            if (list != null) {
                for (String file : list) {
                    if (!deleteRecursive(new File(fileOrDirectory, file))) return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    // ==================== 备份/恢复 ====================

    private void showDataMenu(Context context) {
        // Confirming with save opens the backup dialog and with restore opens the file picker;
        // with neither checked the dialog just closes.
        RadioItemGroup group = new RadioItemGroup(context, android.R.string.cancel, 150);
        RadioButton backup = group.addOptionRes(R.string.save);
        RadioButton restore = group.addOptionRes(R.string.restore);
        DialogItemView qdv = new DialogItemView(context);
        qdv.setCustomView(group);
        qdv.setClickListeners(v2 -> {
            qdv.dismiss();
            if (backup.isChecked()) {
                showBackupDialog(context);
            } else if (restore.isChecked()) {
                pickBackupFile(context);
            }
        }, v -> qdv.dismiss());
        qdv.show();
    }

    private void showBackupDialog(Context context) {
        DialogItemView qdv = new DialogItemView(context);
        // Each box maps to one bit and file set in backupFiles: bookmark to 1 and homeHelper.db,
        // filter and blacklist to 2 and bookMark.db, gesture to 4 and allowCustom, value to 8 and
        // both preference files, history to 16 and the migrated history database. All but history
        // start checked.
        CheckBox cbH = qdv.checkBoxFromResource(R.string.bookmark, 10);
        cbH.setChecked(true);
        CheckBox cbB = qdv.buildCheckBox(context.getString(R.string.filter) + ", " + context.getString(R.string.blackList), 10);
        cbB.setChecked(true);
        CheckBox cbGesture = qdv.checkBoxFromResource(R.string.gesture, 10);
        cbGesture.setChecked(true);
        CheckBox cbSetting = qdv.checkBoxFromResource(R.string.value, 10);
        cbSetting.setChecked(true);
        CheckBox cbHistory = qdv.buildCheckBox(context.getString(R.string.history) + ", " + context.getString(R.string.securityLevel), 0);
        qdv.setHideTitle(true);
        qdv.addExtraView(cbH);
        qdv.addExtraView(cbB);
        qdv.addExtraView(cbGesture);
        qdv.addExtraView(cbSetting);
        qdv.addExtraView(cbHistory);
        showButtonDialog(qdv, R.string.save, v -> {
            qdv.dismiss();
            // For example, bookmark, value and history checked give 1 | 8 | 16 = 25.
            int flags = cbH.isChecked() ? 1 : 0;
            flags |= cbB.isChecked() ? 2 : 0;
            flags |= cbGesture.isChecked() ? 4 : 0;
            flags |= cbSetting.isChecked() ? 8 : 0;
            flags |= cbHistory.isChecked() ? 16 : 0;
            int finalFlags = flags;
            // Only a true result continues to the file-name dialog; false abandons the backup with
            // no message.
            ValueCallback<Boolean> callback = isAuth -> {
                if (isAuth) {
                    RenameDialog rd = new RenameDialog(context, activity.activityResultLauncher);
                    rd.setTitle(context.getString(R.string.save));
                    rd.setExtension("bak");
                    // Suggested name: a literal prefix, then two-digit year, month and day, then
                    // hour and minute, with the bak extension set above.
                    DateFormat df = new SimpleDateFormat("'stargon_'yy_MM_dd_'at'_HH'h'mm", LocaleUtils.locale);
                    Date date = new Date();
                    // Backups that include history require a validated password and are encrypted;
                    // any other backup is written as a plain zip with an empty password.
                    boolean hasHistory = (finalFlags & 16) != 0;
                    rd.setOnRenameListener(df.format(date), fileName -> {
                        if (hasHistory) {
                            askBackupPassword(context, password -> backupFiles(context, fileName, finalFlags, password));
                        } else {
                            backupFiles(context, fileName, finalFlags, "");
                        }
                    });
                    rd.show();
                }
            };
            // History backups first need biometric or device-credential authentication; other
            // backups skip it by invoking the callback directly.
            if (cbHistory.isChecked()) {
                authenticateBiometric(context, callback);
            } else {
                callback.onReceiveValue(true);
            }
        });
    }

    private void backupFiles(Context context, String fileName, int flags, String password) {
        String dataDir = context.getFilesDir().getParent();
        String sharedPrefsDir = dataDir + "/shared_prefs";
        // The overlay is shown on the calling thread before the work starts; MessageHandler
        // dismisses it when the result code arrives.
        if (loadingDialog == null) loadingDialog = new LoadingOverlayHolder(context);
        loadingDialog.show();
        RequestHeaderCache.executor.execute(() -> {
            List<File> files = new ArrayList<>();
            // These checks mirror showBackupDialog's bit assignments; files that do not exist are
            // skipped later in zipFiles.
            if ((flags & 1) == 1) files.add(context.getDatabasePath("homeHelper.db"));
            if ((flags & 2) == 2) files.add(context.getDatabasePath("bookMark.db"));
            if ((flags & 4) == 4) files.add(context.getDatabasePath("allowCustom"));
            if ((flags & 8) == 8) {
                files.add(new File(sharedPrefsDir, "value.xml"));
                files.add(new File(sharedPrefsDir, "share.xml"));
            }
            // Restore recognises this entry only when the returned file is named history.db.
            if ((flags & 16) == 16) files.add(HistoryDatabase.copyAndMigrateDatabase(context));
            DownloadFile downloadFile = new DownloadFile(context, Settings.getDownloadPath(activity));
            downloadFile.setNameAndType(fileName, null);
            // writeBackupFile returns 1 or 0, which MessageHandler reports as success or error.
            int result = writeBackupFile(files, downloadFile, password);
            uiHandler.sendEmptyMessage(result);
        });
    }

    /**
     * The whole archive is built in memory before the output is opened. A null or empty password
     * writes the raw zip; otherwise AesGcmCodec encrypts the bytes with the password. Any
     * exception, including one from zipping, yields 0.
     */
    private int writeBackupFile(List<File> files, DownloadFile downloadFile, String password) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            zipFiles(files, baos);
            byte[] zipData = baos.toByteArray();
            try (OutputStream output = downloadFile.openOutputStream()) {
                if (password == null || password.isEmpty()) {
                    output.write(zipData);
                } else {
                    AesGcmCodec.encrypt(zipData, output, password);
                }
            }
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Each entry takes the bare file name, so source directories are dropped; two sources with the
     * same name would make putNextEntry throw ZipException and fail the whole backup. Closing the
     * zip stream also closes the wrapped byte array stream, which keeps its collected bytes.
     */
    private void zipFiles(List<File> srcFiles, OutputStream stream) throws IOException {
        final int BUFFER = 4096;
        byte[] data = new byte[BUFFER];
        try (ZipOutputStream zipOut = new ZipOutputStream(stream)) {
            for (File file : srcFiles) {
                if (!file.exists()) continue;
                try (FileInputStream fileInput = new FileInputStream(file.getCanonicalPath())) {
                    ZipEntry entry = new ZipEntry(file.getName());
                    zipOut.putNextEntry(entry);
                    int count;
                    while ((count = fileInput.read(data)) > 0) {
                        zipOut.write(data, 0, count);
                    }
                    zipOut.closeEntry();
                }
            }
        }
    }

    /**
     * Any file type may be picked; on SDK 29 and later an extra MIME-type hint is added. A
     * cancelled pick does nothing, an OK result without data reports error 0, and a picked URI is
     * restored on the background executor.
     */
    private void pickBackupFile(Context context) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/x-trash"});
        }

        activity.activityResultLauncher.launch(intent, result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Uri uri = data.getData();
                    RequestHeaderCache.executor.execute(() -> {
                        restoreFromUri(context, uri);
                    });
                    return;
                }
                uiHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Runs on the executor and reports failures as code 0, with no loading overlay shown for this
     * phase; files whose name does not end in .bak, or that cannot be opened or read, stop here.
     */
    private void restoreFromUri(Context context, Uri uri) {
        DocumentFile df = DocumentFile.fromSingleUri(context, uri);
        if (df == null || !df.exists()) {
            uiHandler.sendEmptyMessage(0);
            return;
        }
        String fileName = df.getName();
        if (fileName == null || !fileName.endsWith(".bak")) {
            uiHandler.sendEmptyMessage(0);
            return;
        }
        byte[] fileData;
        try (InputStream input = openUriStream(context, uri)) {
            if (input == null) {
                uiHandler.sendEmptyMessage(0);
                return;
            }
            // The entire file is read into memory so it can be checked for the encryption header
            // and then replayed as zip data.
            fileData = AesGcmCodec.readAllBytes(input);
        } catch (IOException e) {
            uiHandler.sendEmptyMessage(0);
            return;
        }

        // The password dialog has to be built on the main thread, so it is posted there;
        // decryption then returns to the executor.
        if (AesGcmCodec.hasEncryptedHeader(fileData)) {
            uiHandler.post(() -> {
                askRestorePassword(context, password -> RequestHeaderCache.executor.execute(() -> {
                    try {
                        byte[] zipData = AesGcmCodec.decrypt(fileData, password);
                        int flags = readBackupFlags(new ByteArrayInputStream(zipData));
                        // Zero means no recognised entry was found, which is reported as error
                        // code 0.
                        if (flags > 0) {
                            uiHandler.post(() -> showRestoreOptions(context, uri, flags, zipData));
                        } else {
                            uiHandler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        // A decrypt or parse failure, such as a wrong password, sends -1, which
                        // MessageHandler handles only by dismissing the overlay, and then shows a
                        // message on the main thread.
                        uiHandler.sendEmptyMessage(-1);
                        uiHandler.post(() -> MainActivity.sessionStore.showMessage(R.string.history));
                    }
                }));
            });
            return;
        }

        int flags = readBackupFlags(new ByteArrayInputStream(fileData));
        if (flags > 0) {
            uiHandler.post(() -> showRestoreOptions(context, uri, flags, fileData));
        } else {
            uiHandler.sendEmptyMessage(0);
        }
    }

    private InputStream openUriStream(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Scans entry names only and ORs in the bits backupFiles uses; unknown names are ignored, and
     * a read error stops the scan but keeps the bits found so far. For example, entries value.xml,
     * share.xml and bookMark.db give 8 | 2 = 10.
     */
    private int readBackupFlags(InputStream input) {
        int flags = 0;
        try (ZipInputStream zipIn = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String name = entry.getName();
                switch (name) {
                    case "history.db":
                        flags |= 16;
                        break;
                    case "value.xml":
                        flags |= 8;
                        break;
                    case "share.xml":
                        flags |= 8;
                        break;
                    case "homeHelper.db":
                        flags |= 1;
                        break;
                    case "bookMark.db":
                        flags |= 2;
                        break;
                    case "allowCustom":
                        flags |= 4;
                        break;
                }
                zipIn.closeEntry();
            }
        } catch (Exception ignored) {
        }
        return flags;
    }

    /**
     * Boxes for parts missing from the archive start unchecked and disabled; the user may clear
     * any available box, and the final choice is read when the restore task runs.
     */
    private void showRestoreOptions(Context context, Uri uri, int flags, byte[] fileData) {
        DialogItemView qdv = new DialogItemView(context);
        CheckBox cbH = qdv.checkBoxFromResource(R.string.bookmark, 10);
        setCheckBoxState(cbH, (flags & 1) == 1);
        CheckBox cbB = qdv.buildCheckBox(context.getString(R.string.filter) + ", " + context.getString(R.string.blackList), 10);
        setCheckBoxState(cbB, (flags & 2) == 2);
        CheckBox cbGesture = qdv.checkBoxFromResource(R.string.gesture, 10);
        setCheckBoxState(cbGesture, (flags & 4) == 4);
        CheckBox cbSetting = qdv.checkBoxFromResource(R.string.value, 10);
        setCheckBoxState(cbSetting, (flags & 8) == 8);
        CheckBox cbHistory = qdv.buildCheckBox(context.getString(R.string.history) + ", " + context.getString(R.string.securityLevel), 0);
        setCheckBoxState(cbHistory, (flags & 0x10) == 0x10);

        qdv.setMessageRes(R.string.restore);
        qdv.setHideTitle(true);
        qdv.addExtraView(cbH);
        qdv.addExtraView(cbB);
        qdv.addExtraView(cbGesture);
        qdv.addExtraView(cbSetting);
        qdv.addExtraView(cbHistory);
        qdv.setClickListeners(v -> {
            qdv.dismiss();
            if (loadingDialog == null) loadingDialog = new LoadingOverlayHolder(context);
            loadingDialog.show();
            RequestHeaderCache.executor.execute(() -> {
                // restoreFlags is rebuilt from the boxes with the same bits, so it can only narrow
                // what readBackupFlags found.
                int restoreFlags = 0;
                restoreFlags |= cbH.isChecked() ? 1 : 0;
                restoreFlags |= cbB.isChecked() ? 2 : 0;
                restoreFlags |= cbGesture.isChecked() ? 4 : 0;
                restoreFlags |= cbSetting.isChecked() ? 8 : 0;
                restoreFlags |= cbHistory.isChecked() ? 0x10 : 0;
                int result = extractBackupEntries(context, new ByteArrayInputStream(fileData), restoreFlags);
                // This runs whenever the history bit was requested, even if the archive held no
                // history entry.
                if ((restoreFlags & 0x10) == 0x10)
                    Settings.putBoolean("keystore_migrated", false);
                uiHandler.sendEmptyMessage(result);
            });
        }, v -> qdv.dismiss());
        qdv.show();
    }

    /**
     * Alpha is only lowered, never restored, which suffices because each restore dialog builds new
     * boxes.
     */
    private void setCheckBoxState(CheckBox cb, boolean available) {
        cb.setChecked(available);
        cb.setEnabled(available);
        if (!available) cb.setAlpha(0.6f);
    }

    /**
     * Despite its name, encryptedInput carries plain zip bytes here, already decrypted when the
     * backup was encrypted. Returns 3 when no part was selected, 0 on null input or any exception,
     * and 2 once the archive has been read through, even if nothing matched.
     */
    private int extractBackupEntries(Context context, InputStream encryptedInput, int flags) {
        try {
            if (flags == 0) return 3;
            if (encryptedInput == null) return 0;
            String dataDir = context.getFilesDir().getParent();
            try (ZipInputStream zipIn = new ZipInputStream(encryptedInput)) {
                ZipEntry entry;
                byte[] buffer = new byte[1024];
                while ((entry = zipIn.getNextEntry()) != null) {
                    String fileName = entry.getName();
                    File destFile = null;
                    // Only these six exact entry names, each gated by its selected bit, produce a
                    // destination; every other entry is skipped by the next getNextEntry call.
                    if (((flags & 1) == 1) && fileName.equals("homeHelper.db")
                            || ((flags & 2) == 2) && fileName.equals("bookMark.db")
                            || ((flags & 4) == 4) && fileName.equals("allowCustom")
                            || ((flags & 16) == 16) && fileName.equals("history.db")) {
                        destFile = new File(dataDir + "/databases", fileName);
                    } else if (((flags & 8) == 8) && (fileName.equals("value.xml") || fileName.equals("share.xml"))) {
                        destFile = new File(dataDir + "/shared_prefs", fileName);
                    }
                    if (destFile != null) {
                        // Existing files are truncated and overwritten; if an exception stops the
                        // loop, files already written stay in place and the method returns 0.
                        try (FileOutputStream fos = new FileOutputStream(destFile, false)) {
                            int len;
                            while ((len = zipIn.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            zipIn.closeEntry();
                        }
                    }
                }
                return 2;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    // ==================== 密码/认证 ====================

    private void askBackupPassword(Context context, android.webkit.ValueCallback<String> callback) {
        // Errors from validatePassword open a separate dialog and leave this one open for
        // correction; only a valid pair dismisses it and hands the password to the callback.
        InputItemView askDialog = new InputItemView(context, context.getString(R.string.backupPasswordSet));
        askDialog.setMessageRes(R.string.save);
        EditText passEditText = askDialog.createInputField(10, 50);
        passEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passEditText.setHint(context.getString(R.string.enterPassword));
        EditText confirmPassEditText = askDialog.createInputField(8, 50);
        confirmPassEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPassEditText.setHint(context.getString(R.string.confirmPassword));
        askDialog.addExtraView(passEditText);
        askDialog.addExtraView(confirmPassEditText);
        askDialog.setClickListeners(v -> {
            int error = validatePassword(passEditText.getText().toString(), confirmPassEditText.getText().toString());
            if (error != 0) {
                DialogItemView dialog = new DialogItemView(context, context.getString(error));
                showButtonDialog(dialog, R.string.save, v2 -> dialog.dismiss());
            } else {
                askDialog.dismiss();
                callback.onReceiveValue(passEditText.getText().toString());
            }
        }, v3 -> askDialog.dismiss());
        askDialog.show();
    }

    /**
     * Checks in order and returns the first failing message resource, or 0 when all pass: at least
     * eight characters, an ASCII letter, a digit, then equality with the confirmation. For
     * example, abcdefgh fails the digit check, while abc12345 entered twice passes.
     */
    private int validatePassword(String password, String confirm) {
        if (password.length() < 8) return R.string.errorShortPassword;
        if (!password.matches(".*[a-zA-Z].*")) return R.string.errorMissingLetter;
        if (!password.matches(".*[0-9].*")) return R.string.errorMissingNumber;
        if (!password.equals(confirm)) return R.string.errorMismatchPassword;
        return 0;
    }

    /**
     * No validation here; a wrong password shows up only when decryption fails. Cancel sends -1 so
     * MessageHandler just dismisses any overlay.
     */
    private void askRestorePassword(Context context, android.webkit.ValueCallback<String> callback) {
        InputItemView askDialog = new InputItemView(context);
        askDialog.setMessageRes(R.string.restore);
        EditText passEditText = askDialog.createInputField(10, 50);
        passEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passEditText.setHint(context.getString(R.string.enterPassword));
        askDialog.addExtraView(passEditText);
        askDialog.setClickListeners(v -> {
            askDialog.dismiss();
            callback.onReceiveValue(passEditText.getText().toString());
        }, v -> {
            askDialog.dismiss();
            uiHandler.sendEmptyMessage(-1);
        });
        askDialog.setHideTitle(true);
        askDialog.show();
    }

    private void authenticateBiometric(Context context, android.webkit.ValueCallback<Boolean> callback) {
        Executor executor = ContextCompat.getMainExecutor(context);
        // Callbacks run on the main executor. An error shows its text in a dialog and never calls
        // back, so the backup stops; each rejected attempt reports false, which showBackupDialog
        // ignores; success reports true and continues.
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                DialogItemView dialog = new DialogItemView(context, errString.toString());
                dialog.setCancelable(false);
                dialog.setSecondClickListener(qdv -> dialog.dismiss());
                dialog.show();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                callback.onReceiveValue(false);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                callback.onReceiveValue(true);
            }
        });
        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.biometrics))
                .setSubtitle(context.getString(R.string.immediately));
        // From SDK 30 on, strong biometrics or the device credential are accepted through the
        // authenticator flags; earlier versions allow the device credential through
        // setDeviceCredentialAllowed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            promptInfoBuilder.setAllowedAuthenticators(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            promptInfoBuilder.setDeviceCredentialAllowed(true);
        }
        biometricPrompt.authenticate(promptInfoBuilder.build());
    }

    // ==================== Handler ====================

    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new MessageHandler(this, Looper.getMainLooper());

    // ==================== 常量字段 ====================

    private final String homeDbFileName = "homeHelper.db";
    /**
     * These match the zip entry names written by backupFiles and matched by readBackupFlags and
     * extractBackupEntries.
     */
    private final String bookmarkDbFileName = "bookMark.db";
    private final String allowCustomFileName = "allowCustom";
    private final String valueXmlFileName = "value.xml";
    private final String shareXmlFileName = "share.xml";
    private final String historyDbFileName = "history.db";
}

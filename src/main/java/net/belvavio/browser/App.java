/*
 * Sets up process-wide state when the application starts, before any activity runs. Settings are
 * loaded first, then the secret switch decides which WebView data directory this process uses.
 * When the switch leaves MainActivity.restartPending true, SecretDataMigrator runs. StartupHelper
 * runs next, and the DNS VPN service starts if the setting asks for it, before the locale is
 * applied.
 */
package net.belvavio.browser;

import app.ui.Settings;

import K3.SecretDataMigrator;

import app.shared.LocaleUtils;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import net.belvavio.browser.it.etc.StartupHelper;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Settings.init(this);
        // 私密模式下 WebView 使用单独的数据目录
        MainActivity.restartPending = Settings.isSecretSwitch();
        if (MainActivity.restartPending) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The suffix has to be set before this process creates its first WebView, which is
                // why it happens in Application.onCreate.
                WebView.setDataDirectorySuffix("secret");
            } else {
                // 旧版本通过重命名目录来切换数据
                String local = getFilesDir().getParent()+"/";
                File normalPath = new File(local + "app_webview");
                File secretPath = new File(local + "app_webview_secret");
                // The normal directory is moved aside to app_webview_origin first. Only then is an
                // existing secret directory renamed into its place, and restartPending becomes
                // that rename's result; otherwise it stays true.
                if (normalPath.exists() && normalPath.renameTo(new File(local + "app_webview_origin"))) {
                    if (secretPath.exists())
                        MainActivity.restartPending = secretPath.renameTo(new File(local + "app_webview" ));
                }
            }
        }
        if (MainActivity.restartPending)
            new SecretDataMigrator(this).migrate();
        StartupHelper.init();
        // If startService throws, the DNS VPN setting is switched off, so later launches stop
        // trying.
        if (!DNSVPNService.running && Settings.isDnsVpn()) try {
            startService(new Intent(this, DNSVPNService.class));
        } catch (Exception ex) {
            Settings.setDnsVpn(false);
        }
        LocaleUtils.applyLocale(this);
    }
}

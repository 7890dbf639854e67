/*
 * Builds a site-information popup for the current tab's page. showDialog opens a toolbar popup
 * with a site-options entry and, only when the WebView has an SSL certificate, a formatted
 * certificate view. Both follow-up views first call isSameUrl, so if the tab has moved to another
 * domain since construction the popup is dismissed instead of showing stale data. showSiteOptions
 * stores the parsed SiteUrl in siteInfo, which clearSiteData later reads on a background executor
 * to delete cookies, web storage and download-callback entries for that origin before posting a
 * message back through the WebView.
 */
package app.ui;

import app.ui2.DialogItemView;
import app.ui2.PopupOverlay;
import app.ui2.ToolbarPanel;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.webkit.WebStorage;
import android.webkit.WebView;

import app.data.cookies.CookieReader;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.shared.GeneralUtils;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.UrlUtils;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import app.url.SiteUrl;
import app.history.HistoryEntry;

public class CertificateDialog {
    private final Context context;
    private final WebTabFragment tab;
    private final WebView webView;
    /**
     * Domain of the tab URL captured at construction; it is the baseline for isSameUrl, and when
     * it is null showDialog shows nothing.
     */
    private final String initialUrl;
    /**
     * Set only by showSiteOptions when the tab URL is a web URL that parses; while it is null
     * clearSiteData returns without deleting anything.
     */
    private SiteUrl siteInfo;

    public CertificateDialog(Context context, WebTabFragment tab) {
        this.context = context;
        this.tab = tab;
        webView = tab.getCurrentWebView();
        initialUrl = UrlUtils.getDomain(tab.getUrl(), true);
    }

    /**
     * Each byte is masked with 0xff so negative bytes print as two uppercase hex digits, e.g. byte
     * -1 becomes "FF ", and every byte including the last is followed by a space.
     */
    private String toHexString(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            sb.append(String.format("%02X", b & 0xff));
            sb.append(" ");
        }
        return sb.toString();
    }

    private String formatCertificate(SslCertificate cert) {
        // The certificate text is flattened to one line; escaped commas are parked as "&*(" so the
        // later comma-to-blank-line split only separates name fields, then restored as plain
        // commas.
        String text = cert.toString().replace("\n", "");
        text = text.replace("\\,", "&*(")
                .replace("Issued to: ", "Issued to\n\n")
                .replace("Issued by: ", "\nIssued by\n\n")
                .replace("CN=", "CommonName (CN)\n")
                .replace("OU=", "OrganizationalUnit (OU)\n")
                .replace("O=", "Organization (O)\n")
                .replace("L=", "Locality (L)\n")
                .replace("S=", "StateOrProvinceName (S)\n")
                .replace("ST=", "StateOrProvinceName (ST)\n")
                .replace("C=", "CountryName (C)\n")
                .replace("STREET=", "STREET\n")
                .replace(",", "\n\n")
                .replace(";", "\n")
                .replace("&*(", ",");
        // Dates are always month/day/year with English formatting, whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        text += "\nIssue Date\n" + sdf.format(cert.getValidNotBeforeDate());
        text += "\n\nExpiry Date\n" + sdf.format(cert.getValidNotAfterDate());
        X509Certificate x509;
        // API 29 and later expose the X509 form directly; older versions rebuild it through
        // toX509. Either path may give null, and then both fingerprint sections are left out.
        if (Build.VERSION.SDK_INT >= 29) {
            x509 = cert.getX509Certificate();
        } else {
            x509 = toX509(cert);
        }
        text += "\n";
        String sha256String = digestCertificate(x509, "sha-256");
        if (sha256String != null)
            text += "\nSHA-256\n" + sha256String;
        String sha1String = digestCertificate(x509, "sha-1");
        if (sha1String != null)
            text += "\nSHA-1\n" + sha1String;
        return text;
    }

    /**
     * Objects.equals treats two null domains as equal.
     */
    private boolean isSameUrl() {
        return Objects.equals(UrlUtils.getDomain(tab.getUrl(), true), initialUrl);
    }

    private void clearSiteData() {
        // Runs off the UI thread; siteInfo is copied to a local before the null checks.
        RequestHeaderCache.executor.execute(() -> {
            SiteUrl site = siteInfo;
            if (site == null) {
                return;
            }
            String host = site.getDomain();
            if (host == null) {
                return;
            }
            removeCookies(host);
            String origin = siteInfo.getScheme() + "://" + siteInfo.getHost();
            WebStorage.getInstance().deleteOrigin(origin);
            tab.getDownloadCallback().remove(origin);
            // The message is posted to the WebView so the UI call runs on that view's thread.
            webView.post(() -> {
                MainActivity.sessionStore.showMessage(2131886245);
            });
        });
    }

    /**
     * Hashes the DER encoding of the certificate; returns null for a null certificate, an encoding
     * failure or an algorithm MessageDigest cannot provide.
     */
    private String digestCertificate(X509Certificate cert, String algorithm){
        if (cert != null) {
            byte[] derBytes;
            try {
                derBytes = cert.getEncoded();
            } catch (CertificateEncodingException e) {
                return null;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                byte[] sha1Bytes = digest.digest(derBytes);
                return toHexString(sha1Bytes);
            } catch (NoSuchAlgorithmException ignored) {}
        }
        return null;
    }

    /**
     * Reads the raw certificate bytes from the Bundle written by SslCertificate.saveState; missing
     * bytes or a parse failure both yield null.
     */
    private X509Certificate toX509(SslCertificate sslCertificate) {
        Bundle bundle = SslCertificate.saveState(sslCertificate);
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes == null) {
            return null;
        } else {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream input = new ByteArrayInputStream(bytes);
                return (X509Certificate) certFactory.generateCertificate(input);
            } catch (CertificateException e) {
                return null;
            }
        }
    }

    /**
     * Every entry that searchHosts returns for the host is deleted by its key; an empty result
     * deletes nothing.
     */
    private void removeCookies(String url) {
        CookieReader cr = CookieReader.getInstance(context);
        List<HistoryEntry> l = cr.searchHosts(url, 0);
        for (int i = 0; i < l.size(); i++) {
            cr.deleteHost(l.get(i).getKey());
        }
    }

    /**
     * The certificate captured when the popup was built is shown only if the tab is still on the
     * same domain; closing the view dismisses both the view and the popup.
     */
    private void showCertificate(PopupOverlay popup, SslCertificate cert) {
        if (isSameUrl()) {
            DialogItemView item = new DialogItemView(context, formatCertificate(cert));
            item.setMessageRes(2131886201);
            item.setSecondClickListener(v -> {
                popup.dismiss();
                item.dismiss();
            });
            item.show();
            // Text size is set to 13sp after show() on the message view.
            item.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        } else {
            popup.dismiss();
        }
    }

    /**
     * The title is the option string up to its first newline, and the domain is shown only when
     * the URL parses. Confirming dismisses both views and starts clearSiteData; cancelling closes
     * only this view, leaving the popup open.
     */
    private void showSiteOptions(PopupOverlay popup) {
        if (isSameUrl()) {
            String httpsUrl = tab.getUrl();
            String option = context.getString(2131886228);
            DialogItemView item = new DialogItemView(context, GeneralUtils.substringBefore(option, "\n"));
            if (UrlUtils.isWebUrl(httpsUrl)) {
                siteInfo = SiteUrl.parse(httpsUrl);
                if (siteInfo != null) {
                    item.setMessage(siteInfo.getDomain());
                }
            }
            item.setClickListeners(v -> {
                popup.dismiss();
                item.dismiss();
                clearSiteData();
            }, v -> item.dismiss());
            if (net.belvavio.browser.it.NightMode.isNightActive()) {
                item.applyNightStyle();
            } else {
                item.applyDayStyle();
            }
            item.show();
        } else {
            popup.dismiss();
        }
    }

    public void showDialog() {
        if (initialUrl == null) {
            return;
        }
        ToolbarPanel popup = new ToolbarPanel(context);
        SslCertificate cert = webView.getCertificate();
        // The certificate entry exists only when the WebView reports a certificate at the time the
        // popup opens.
        if (cert != null) {
            popup.addTextItemRes(2131886201).setOnClickListener(v -> showCertificate(popup, cert));
        }
        // The site-options button gets 15dp of horizontal padding on each side.
        popup.addIconButton(2131886227, v -> showSiteOptions(popup),
                MainActivity.sessionStore.getThemeDrawable(2130969631), null)
                        .setPadding(Settings.dpToPx(15), 0, Settings.dpToPx(15), 0);
        if (net.belvavio.browser.it.NightMode.isNightActive()) {
            popup.applyNightStyle();
        } else {
            popup.applyDayStyle();
        }
        popup.show();
    }
}
